/*
 * Shows the outcome of after-sales requests for an order passed as a JSON string in the "order"
 * intent extra. The refund section, with the order details and goods list, is filled only when the
 * order's returnStatus is 2; otherwise that section is hidden. The complaint line is set
 * separately from complainStatus. The top section is moved into the goods list as a header. The
 * contact button opens a form for this order's number. The data object is a NullObject, so this
 * screen sends no request of its own and refreshUI does nothing.
 */
package com.quabevio.me.order;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.base.BaseObject;
import com.bm.base.NullObject;
import com.bm.base.TitledActivity;
import com.bm.util.Util;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewServiceResultActivity	extends TitledActivity	{
	
	@Override
	protected void initTitleBar()	{
		titleText.setText("查看售后结果");
	}
	
	TextView complainResultText;
	RelativeLayout refundLayout;
	TextView noticeText ;
	TextView postTimeText ;
	TextView payTimeText ;
	TextView creationTimeText ;
	TextView orderNumberText ;
	TextView consigneeNameText ;
	TextView consigneePhoneText ;
	TextView consigneeAddressText ;
	ImageView shopImageView ;
	TextView shopNameText ;
	TextView dealTimeText ;
	ListView goodsList ;
	JSONObject order ; 
	
	@Override
	protected void initView()	{
		setContentView(R.layout.activity_view_service_result);
		
		findViewById(R.id.fill_contact_button).setOnClickListener(this);
		
		complainResultText 		= 	(TextView)findViewById(R.id.complain_result_text);
		refundLayout 			= 	(RelativeLayout)findViewById(R.id.refund_layout);
		consigneeNameText 		= 	(TextView)findViewById(R.id.consignee_name_text);
		consigneePhoneText 		= 	(TextView)findViewById(R.id.consignee_phone_text);
		consigneeAddressText 	= 	(TextView)findViewById(R.id.consignee_address_text);
		shopNameText 			= 	(TextView)findViewById(R.id.name_text);
		shopImageView 			= 	(ImageView)findViewById(R.id.image_view);
		orderNumberText 		= 	(TextView)findViewById(R.id.order_number_text);
		creationTimeText 		= 	(TextView)findViewById(R.id.creation_time_text);
		payTimeText 			= 	(TextView)findViewById(R.id.pay_time_text);
		postTimeText 			= 	(TextView)findViewById(R.id.post_time_text);
		dealTimeText 			= 	(TextView)findViewById(R.id.deal_time_text);
		noticeText 				= 	(TextView)findViewById(R.id.notice_text);
		goodsList = 			(ListView)findViewById(R.id.goods_list);
		try 	{
			order = new JSONObject(getIntent().getStringExtra("order"));
			
			// returnStatus 2 is the same value RefundActivity sets once a refund request succeeds;
			// only then are the goods and order details filled in.
			if(order.optInt("returnStatus") == 2)	{
				Util.displayImage(Constants.ImageURL + order.optString("showImgUrl"), shopImageView);
				JSONArray arr = order.getJSONArray("items");
				for(int i=0 ; i<arr.length() ; ++i)	{
					// Gives each item record the order number, as RefundActivity does; getString
					// throws if it is missing, which skips the rest of the try, including the
					// complaint text.
					arr.getJSONObject(i).put("orderNumber", order.getString("orderNumber"));
				}
				goodsList.setAdapter(new ItemAdapter(this, order.optJSONArray("items")));
				 
				JSONObject consignee = order.optJSONObject("consignee");
				consigneeNameText.setText("收货人：" + consignee.optString("name"));
				consigneePhoneText.setText(consignee.optString("mobilePhone"));
				consigneeAddressText.setText("收货地址：" + 
						consignee.optString("regionName1") + 
						consignee.optString("regionName2")+ 
						consignee.optString("regionName3")+ 
						consignee.optString("address")); 
				
				orderNumberText.setText("订单编号：" + order.optString("orderNumber")); 
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				creationTimeText.setText("创建时间：" + sdf.format(new Date(order.optLong("ctime")))); 
				payTimeText.setText("付款时间：" + sdf.format(new Date(order.optLong("payTime")))); 
				postTimeText.setText("发货时间：" + sdf.format(new Date(order.optLong("deliveryTime")))); 
				dealTimeText.setText("成交时间：" + sdf.format(new Date(order.optLong("dealTime")))); 
				noticeText.setText("订单备注：" + order.optString("remark")); 
			}	else	{
				// INVISIBLE keeps the section's space in the layout, so the views around it stay
				// put.
				refundLayout.setVisibility(View.INVISIBLE);
			}
			// Status 2 hides the complaint line entirely, 0 shows the in-progress message, and any
			// other value, for example 1, shows the handled message.
			if(order.optInt("complainStatus") == 2)	{
				complainResultText.setVisibility(View.GONE);
			}	else if(order.optInt("complainStatus") == 0)	{
				complainResultText.setText("投诉正在处理中");
			}	else	{
				complainResultText.setText("您的投诉已经处理，感谢您的反馈！");
			}
		}	catch(JSONException	e)	{
			e.printStackTrace();
		}
		
		// Move the top section into the list as a header so it scrolls with the goods
		View v = findViewById(R.id.top_layout);
		// The top section is detached from refundLayout, its parent here, before it can become a
		// list header; this runs even when the refund section is hidden.
		refundLayout.removeView(v);
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		goodsList.addHeaderView(v);
	}
	
	@Override
	protected BaseObject createDataObject() {
		// The NullObject gives the base class the data object it requires while no data is loaded.
		return new NullObject(getTagName());
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
	}
	
	@Override
	public void onClick(View v)	{
		if(v.getId() == R.id.fill_contact_button)	{
	    	Intent intent = new Intent(this, FillInContactInfoActivity.class);
	    	// Passes only the order number, not the whole order JSON.
	    	intent.putExtra("orderNumber", order.optString("orderNumber"));
	    	startActivity(intent);
		}	else	{
			// Only clicks other than the contact button reach the base class.
			super.onClick(v);
		}
	}
}
