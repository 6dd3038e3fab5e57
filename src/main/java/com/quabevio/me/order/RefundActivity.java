/*
 * Shows an order's details and lets the user ask for a refund, either for one item or for the
 * whole order. The order arrives as a JSON string in the "order" intent extra and is parsed once
 * in initView. That parsed object feeds the header views, the goods list and the activity's own
 * RefundObject. Each goods row makes its own RefundObject for a single-item request and updates
 * that row itself when the request succeeds. The refund-all button goes through the activity's
 * data object and ends in refreshUI.
 */
package com.quabevio.me.order;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.BaseObjectListener;
import com.bm.base.TitledActivity;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends TitledActivity	{
	
	@Override
	protected void initTitleBar()	{
		titleText.setText("申请售后");
	}
	
	TextView noticeText ;
	TextView postTimeText ;
	TextView payTimeText ;
	TextView creationTimeText ;
	TextView orderNumberText ;
	TextView consigneeNameText ;
	TextView consigneePhoneText ;
	TextView consigneeAddressText ;
	ImageView imageView ;
	TextView shopNameText ;
	TextView dealTimeText ;
	ListView goodsList ;
	/**
	 * Parsed copy of the "order" extra, set in initView; createDataObject and the item records
	 * read from it.
	 */
	JSONObject order ;
	
	@Override
	protected void initView()	{
		setContentView(R.layout.activity_refund);
		
		consigneeNameText 		= 	(TextView)findViewById(R.id.consignee_name_text);
		consigneePhoneText 		= 	(TextView)findViewById(R.id.consignee_phone_text);
		consigneeAddressText 	= 	(TextView)findViewById(R.id.consignee_address_text);
		orderNumberText 		= 	(TextView)findViewById(R.id.order_number_text);
		creationTimeText 		= 	(TextView)findViewById(R.id.creation_time_text);
		payTimeText 			= 	(TextView)findViewById(R.id.pay_time_text);
		postTimeText 			= 	(TextView)findViewById(R.id.post_time_text);
		dealTimeText 			= 	(TextView)findViewById(R.id.deal_time_text);
		noticeText 				= 	(TextView)findViewById(R.id.notice_text);
		imageView 				= 	(ImageView)findViewById(R.id.image_view);
		shopNameText 			= 	(TextView)findViewById(R.id.name_text);
		findViewById(R.id.refund_all_button).setOnClickListener(this);
		goodsList = 			(ListView)findViewById(R.id.goods_list);
		
		
		try		{
			// If this throws, every later step in the try is skipped, but the header move after
			// the catch still runs.
			order = new JSONObject(getIntent().getStringExtra("order")) ;
			
			Util.displayImage(Constants.ImageURL + order.optString("showImgUrl"), imageView);
			JSONArray arr = order.getJSONArray("items");
			// Copies the order number into each item record so a row's click handler can build a
			// RefundObject from the record alone; getString throws if the order has no
			// "orderNumber", which skips the rest of the setup.
			for(int i=0 ; i<arr.length() ; ++i)	{
				arr.getJSONObject(i).put("orderNumber", order.getString("orderNumber"));
			}  
			
			goodsList.setAdapter(new GoodsAdapter(this, order.optJSONArray("items")));
			
			JSONObject consignee = order.optJSONObject("consignee");
			consigneeNameText.setText("收货人：" + consignee.optString("name"));
			consigneePhoneText.setText(consignee.optString("mobilePhone"));
			consigneeAddressText.setText("收货地址：" + 
					consignee.optString("regionName1") + 
					consignee.optString("regionName2")+ 
					consignee.optString("regionName3")+ 
					consignee.optString("address")); 
			
			orderNumberText.setText("订单编号：" + order.optString("orderNumber")); 
			// optLong gives 0 for a missing time field, so that line shows the epoch, 1970-01-01,
			// in the device's time zone rather than being left blank.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			creationTimeText.setText("创建时间：" + sdf.format(new Date(order.optLong("ctime")))); 
			payTimeText.setText("付款时间：" + sdf.format(new Date(order.optLong("payTime")))); 
			postTimeText.setText("发货时间：" + sdf.format(new Date(order.optLong("deliveryTime")))); 
			dealTimeText.setText("成交时间：" + sdf.format(new Date(order.optLong("dealTime")))); 
			noticeText.setText("订单备注：" + order.optString("remark")); 
		}	catch(JSONException	e)	{
			e.printStackTrace();
		}
		
		// Move the top section into the list as a header so it scrolls with the goods
		View v = findViewById(R.id.top_layout);
		// A view can only be a list header once it has no parent, and a ListView header needs
		// AbsListView layout params, hence remove, re-param, then add.
		getRootView().removeView(v);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		goodsList.addHeaderView(v);
	}
	
	class GoodsAdapter	extends	BMBaseAdapter	{
		public GoodsAdapter(Context context, JSONArray arr)	{
			super(context, arr, R.layout.item_goods_refund);
		}
		
		@Override
		public void adaptData(View convertView, JSONObject record)	{
			TextView nameText = (TextView)convertView.findViewById(R.id.name_text);
			TextView priceText = (TextView)convertView.findViewById(R.id.price_text);
			ImageView imageView = (ImageView)convertView.findViewById(R.id.image_view);
			TextView refundButton = (TextView)convertView.findViewById(R.id.refund_button);
			
			if(record.optInt("returnStatus") == 2)	{
				refundButton.setEnabled(false);
				refundButton.setText("己申请退款");
				refundButton.setBackground(null);
				refundButton.setTextColor(getResources().getColor(R.color.prop_name));
			}	else	{
				refundButton.setEnabled(true);
				refundButton.setText("退货退款");
				refundButton.setBackgroundResource(R.drawable.background_request_service_button);
				refundButton.setTextColor(getResources().getColor(R.color.coupon_text));
			}
			// INVISIBLE rather than GONE keeps the button's space, so coupon rows line up with the
			// others.
			if(record.optInt("isCoupon") == 1)	{
				refundButton.setVisibility(View.INVISIBLE);
			} else {
				refundButton.setVisibility(View.VISIBLE);
			}
			
			nameText.setText(record.optString("goodsName"));
			Util.displayImage(Constants.ImageURL + record.optString("goodsImage"), imageView);
			priceText.setText("￥" + record.optString("buyPrice"));
			
			// The record rides on the button's tag, so the listener, which is set again on every
			// bind, always reads the item currently shown in the row.
			refundButton.setTag(record);
		    refundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject record = (JSONObject)v.getTag();
					String orderNumber = record.optString("orderNumber");
					RefundObject rf = new RefundObject(getTagName(), orderNumber);
					rf.setListener(new BaseObjectListener() {
						@Override
						public void dataObjectFailed(BaseObject dataObject, int tag, JSONObject response) {
							Toast.makeText(context, response.optString("msg"), Toast.LENGTH_LONG).show();
						}
						@Override
						public void dataObjectChanged(BaseObject dataObject, int tag) { 
							// Puts the row into the same state as the returnStatus 2 branch above.
							refundButton.setEnabled(false);
							refundButton.setText("己申请退款");
							refundButton.setBackground(null);
							refundButton.setTextColor(getResources().getColor(R.color.prop_name));
							try {
								// Writing returnStatus into the shared record makes later rebinds
								// of this row keep the applied state without reloading the order.
								record.put("returnStatus", 2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}});
					rf.refundGoods(record.optString("skuId"));
				}
			});
		    
		    convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject record = (JSONObject)v.getTag();
					Intent intent = new Intent(context, GoodsDetailsActivity.class);
					intent.putExtra("goodsId", record.optString("skuId"));
					intent.putExtra("storeId", record.optString("storeId"));
					context.startActivity(intent);
				}
			});
		}
	}

	@Override
	protected BaseObject createDataObject() {
		// Reads the order parsed in initView; this object serves the refund-all request made from
		// onClick.
		return new RefundObject(getTagName(),order.optString("orderNumber"));
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		// Shows the same submitted message for any tag.
		Toast.makeText(this, "退货申请己提交", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onClick(View v)	{
		if(v.getId() == R.id.refund_all_button)	{
			RefundObject rf = (RefundObject) getDataObject();
			// The data object was built with this order's number, so the request covers the whole
			// order.
			rf.refundAll();
		}
		// Every click, including the refund-all button, is also passed on to the base class.
		super.onClick(v);
	}
	
	/**
	 * Sends after-sales requests for one order number; the tag passed to post is 0 for a single
	 * item and 1 for the whole order, which lets listeners tell the two results apart.
	 */
	static class RefundObject	extends	BaseObject	{
		public RefundObject(String tag, String orderNumber){
			super(tag);
			this.orderNumber = orderNumber;
		}
		String orderNumber;
	      
	    public String skuId;
	    public String type;//类型:1全部退货、2单个退货退款
	    public String storeId;
	      
		@Override
		public void loadData() 	{
		}
		
		public void refundGoods(String goodsId)	{
			Map<String, Object> params = new HashMap<String, Object>();
			String url = Constants.APIURL + "/btsOrder/afterSaleOrder";
			params.put("orderNumber", orderNumber);
			params.put("skuId", goodsId);
			params.put("type", "2");
			this.post(url, params, 0);
		}
		
		public void refundAll()	{
			Map<String, Object> params = new HashMap<String, Object>();
			String url = Constants.APIURL + "/btsOrder/afterSaleOrder";
			params.put("orderNumber", orderNumber);
			params.put("type", "1"); 
			this.post(url, params, 1);
		}
	}
}
