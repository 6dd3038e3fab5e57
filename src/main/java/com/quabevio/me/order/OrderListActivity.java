/*
 * Shows the user's orders in a pull-to-refresh list, filtered by five tabs, and lets the user act
 * on each order from its row. A tab click stores that tab's type string on the OrderList data
 * object and reloads it. Pulling down refreshes the list, pulling up loads more, and refreshUI
 * either builds a new adapter for page 1 or notifies the existing one. OrderAdapter fills each row
 * and picks its two action buttons from the order's status. The cancel, confirm and pay buttons
 * are BaseObject listeners that post one request and reload the order list on success; paying goes
 * through Alipay or WeChat depending on the payType the server returns.
 */
package com.quabevio.me.order;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bm.app.App;
import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.PayResult;
import com.bm.util.Util;
import com.bm.view.refresh.PullToRefreshBase;
import com.bm.view.refresh.PullToRefreshListView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends TitledActivity{

	/**
	 * Index i ties together ButtonIds[i], ButtonTypes[i] and IndicatorIds[i], so all three arrays
	 * must keep the same order and length; for example the third tab sends type "4".
	 */
	static int[] ButtonIds = {R.id.all_button, R.id.to_pay_button, R.id.to_ship_button, R.id.to_receive_button, R.id.completed_button};
	static String[] ButtonTypes = {"100", "2", "4", "5", "1"};
	ArrayList<TextView> buttons = new ArrayList<TextView>();
	static int[] IndicatorIds = {R.id.all_indicator_image, R.id.to_pay_indicator_image, R.id.to_ship_indicator_image, R.id.to_receive_indicator_image, R.id.completed_indicator_image};
	ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	
	PullToRefreshListView orderList;
	OrderAdapter adapter;
	
	@Override
	protected void initTitleBar() {
		titleText.setText("我的订单");
		rightButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_order_list);
		
		// Each button's tag holds its index, which onClick passes to resetButtons; indicators are
		// filled in the same order so index i refers to the same tab in both lists.
		for (int i = 0; i < ButtonIds.length; i++)
		{
			buttons.add((TextView)findViewById(ButtonIds[i]));
			indicators.add((ImageView)findViewById(IndicatorIds[i]));
			buttons.get(i).setTag(i);
			buttons.get(i).setOnClickListener(this);
		}
		
		orderList = (PullToRefreshListView)findViewById(R.id.order_list);
		// BOTH enables pull-down (onPullDownToRefresh) and pull-up (onPullUpToRefresh) on the one
		// list.
		orderList.setMode(PullToRefreshBase.Mode.BOTH);
		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked row's tag is read as the order's JSON, and only its orderId goes to
				// the details screen.
				JSONObject order = (JSONObject)view.getTag();
				Intent intent = new Intent(OrderListActivity.this, OrderDetailsActivity.class);
				intent.putExtra("orderId", order.optString("orderId"));
				startActivity(intent);
			}});
		orderList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				OrderList list = (OrderList)getDataObject();
				list.refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				OrderList list = (OrderList)getDataObject();
				list.loadMore();
			}});
	}

	@Override
	protected BaseObject createDataObject() {
		return new OrderList(getClass().getName());
	}
	
	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		OrderList list = (OrderList)dataObject;
		// A null list skips adapter work, but onRefreshComplete below still runs so the pull
		// indicator always stops.
		if (list.getList() != null)
		{
			if (list.getCurrentPage() == 1)
			{
				// refresh
				adapter = new OrderAdapter(this, list.getList());
				orderList.setAdapter(adapter);
			}
			else
			{
				// Later pages reuse the adapter built for page 1 and only notify it of the change.
				adapter.notifyDataSetChanged();
			}
		}
		orderList.onRefreshComplete();
	}
	
	/**
	 * Highlights the chosen tab (white text, visible indicator) and dims all others, then reloads
	 * from page 1 with that tab's type; for selected = 1 the type becomes "2".
	 */
	void resetButtons(int selected)
	{
		for (int i = 0; i < buttons.size(); i++)
		{
			if (i == selected)
			{
				buttons.get(i).setTextColor(getResources().getColor(R.color.white));
				indicators.get(i).setVisibility(View.VISIBLE);
			}
			else
			{
				buttons.get(i).setTextColor(getResources().getColor(R.color.blue));
				indicators.get(i).setVisibility(View.INVISIBLE);
			}
		}
		OrderList list = (OrderList)getDataObject();
		list.type = ButtonTypes[selected];
		list.refresh();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.all_button:
		case R.id.to_pay_button:
		case R.id.to_ship_button:
		case R.id.to_receive_button:
		case R.id.completed_button:
		{
			// The tag was set to the tab index in initView, so it unboxes to 0 through 4.
			resetButtons((Integer) v.getTag());
		}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	class OrderAdapter extends BMBaseAdapter
	{
		/**
		 * Fills the shared static map on each adapter construction; repeated puts only overwrite
		 * the same keys with the same texts.
		 */
		void generateStatusTexts()
		{
			OrderStatusTexts.put("0", "");
			OrderStatusTexts.put("1", "交易成功");
			OrderStatusTexts.put("2", "待付款");
			OrderStatusTexts.put("3", "待发货");
			OrderStatusTexts.put("4", "待发货");
			OrderStatusTexts.put("5", "待收货");
			OrderStatusTexts.put("6", "取消");
			OrderStatusTexts.put("7", "售后");
			OrderStatusTexts.put("8", "售后");
			OrderStatusTexts.put("9", "售后");
			OrderStatusTexts.put("10", "售后");
			OrderStatusTexts.put("11", "交易成功");
		}
		
		String getOrderStatusText(JSONObject item)
		{
			// A nonzero isRefund overrides the status text; otherwise the status code is looked up
			// in the map, so "5" shows the "to receive" text.
			int refundStatus = item.optInt("isRefund");
			if (refundStatus == 0)
			{
				return OrderStatusTexts.get(item.optString("status"));
			}
			else
			{
				return "售后";
			}
		}
		
		void setButtons(TextView b1, TextView b2, JSONObject order)
		{
			// Both buttons carry the order as their tag so the click listeners can read it back.
			// Visibility and text are reset on every binding so nothing set for an order shown
			// earlier in this view carries over.
			b1.setTag(order);
			b1.setVisibility(View.VISIBLE);
			b1.setText("Unset");
			b2.setTag(order);
			b2.setVisibility(View.VISIBLE);
			b2.setText("Unset");
			
			// Codes without an action (6, 7, and 0, 8 to 11) hide both buttons.
			int status = order.optInt("status");
			int commented = order.optInt("commentStatus");
			if (status == 1)
			{
				// A completed order (status 1) hides the first button once commentStatus is 1;
				// otherwise it opens CommentActivity with the whole order as a JSON string. The
				// second button always opens RequestServiceActivity in this case.
				if (commented == 1)
				{
					b1.setVisibility(View.INVISIBLE);
				}
				else
				{
					b1.setText("评论");
					b1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							JSONObject item = (JSONObject)v.getTag();
							Intent intent = new Intent(OrderListActivity.this, CommentActivity.class);
							intent.putExtra("order", item.toString());
							startActivity(intent);
						}
					});
				}
				
				b2.setText("申请售后");
				b2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject item = (JSONObject)v.getTag();
						Intent intent = new Intent(OrderListActivity.this, RequestServiceActivity.class);
						intent.putExtra("order", item.toString());
						startActivity(intent);
					}
				});
			} else if (status == 2)
			{
				b1.setVisibility(View.INVISIBLE);
				b2.setText("付款");
				// Each binding creates a new listener that holds only the order number; the order
				// JSON is also stored in App's globalOrder.
				b2.setOnClickListener(new PayObject(getTagName(), order.optString("orderNumber")));
				App.getInstance().globalOrder = order;
			} else if (status == 3 || status == 4)
			{
				b1.setVisibility(View.INVISIBLE);
				b2.setText("取消订单");
				b2.setOnClickListener(new CancelOrder(getTagName(), order.optString("orderNumber")));
			} else if (status == 5)
			{
				b1.setVisibility(View.INVISIBLE);
				b2.setText("确认收货");
				b2.setOnClickListener(new ConfirmOrder(getTagName(), order.optString("orderNumber")));
			}
			else if (status == 6) // cancel
			{
				b1.setVisibility(View.INVISIBLE);
				b2.setVisibility(View.INVISIBLE);
			}
			else
			{
				b1.setVisibility(View.INVISIBLE);
				b2.setVisibility(View.INVISIBLE);
			}
		}
		
		public OrderAdapter(Context c, JSONArray objects) {
			super(c, objects, R.layout.item_order);
			generateStatusTexts();
		}

		@Override
		public void adaptData(View convertView, JSONObject jsonObject) {
			ImageView shopImage = (ImageView)convertView.findViewById(R.id.shop_image_view);
			ImageView goodsImage = (ImageView)convertView.findViewById(R.id.goods_image_view);
			TextView shopName = (TextView)convertView.findViewById(R.id.shop_name_text);
			TextView name = (TextView)convertView.findViewById(R.id.goods_name_text);
			TextView status = (TextView)convertView.findViewById(R.id.status_text);
			TextView price = (TextView)convertView.findViewById(R.id.price_text);
			TextView b1 = (TextView)convertView.findViewById(R.id.button0);
			TextView b2 = (TextView)convertView.findViewById(R.id.button1);
			
			JSONObject goods = jsonObject.optJSONArray("items").optJSONObject(0);
			
			Util.displayImage(Constants.ImageURL + jsonObject.optString("showImgUrl"), shopImage);
			Util.displayImage(Constants.ImageURL + goods.optString("goodsImage"), goodsImage);
			shopName.setText(jsonObject.optString("storeName"));
			name.setText(goods.optString("goodsName"));
			status.setText(getOrderStatusText(jsonObject));
			price.setText("小计：" + jsonObject.optString("totalAmount") + "元");
			
			setButtons(b1, b2, jsonObject);
		}
	}

	static Map<String, String> OrderStatusTexts = new HashMap<String, String>();
	
	/**
	 * Cancels one order by its number. A click calls refresh(), and the request itself is built in
	 * loadData.
	 */
	class CancelOrder extends BaseObject implements View.OnClickListener
	{
		String orderNumber;
		
		public CancelOrder(String name, String number)
		{
			super(name);
			orderNumber = number;
		}

		@Override
		public void onClick(View view) {
			refresh();
		}

		@Override
		public void loadData() {
			Map<String, Object> params = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/btsOrder/cancelOrder";
			params.put("orderNumber", orderNumber);
			// The cancel request always sends an empty reason.
			params.put("reason", "");
			post(URL, params, 0);
		}

		@Override
		public void parseResult(int task, JSONObject jsonObject) {
			// On success the activity's OrderList reloads so the row shows its new status.
			getDataObject().refresh();
		}

		@Override
		public void error(int error, JSONObject jsonObject) {
			// Shows the server's "msg" text from the error response as a long toast.
			String msg = jsonObject.optString("msg");
			Toast.makeText(OrderListActivity.this, msg, Toast.LENGTH_LONG).show();
		}
		
	}
	
	class ConfirmOrder extends BaseObject implements View.OnClickListener
	{
		String orderNumber;
		
		/**
		 * Same flow as CancelOrder, but posts to confirmReceive with status "1".
		 */
		public ConfirmOrder(String name, String number)
		{
			super(name);
			orderNumber = number;
		}

		@Override
		public void onClick(View view) {
			refresh();
		}

		@Override
		public void loadData() {
			Map<String, Object> params = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/btsOrder/confirmReceive";
			params.put("orderNumber", orderNumber);
			params.put("status", "1");
			post(URL, params, 0);
		}

		@Override
		public void parseResult(int task, JSONObject jsonObject) {
			getDataObject().refresh();
		}

		@Override
		public void error(int error, JSONObject jsonObject) {
			String msg = jsonObject.optString("msg");
			Toast.makeText(OrderListActivity.this, msg, Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * Asks the server to create a payment for the order, then hands the returned data to Alipay or
	 * WeChat.
	 */
	class PayObject extends BaseObject implements View.OnClickListener
	{
		String orderNumber;
	
		public PayObject(String name, String number)
		{
			super(name);
			orderNumber = number;
		}
	
		@Override
		public void onClick(View view) {
			refresh();
		}
	
		@Override
		public void loadData() {
			Map<String, Object> params = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/pay/createPay";
			params.put("orderNumber", orderNumber);
			post(URL, params, 0);
		}
	
		/**
		 * Copies the server's prepay fields into a WeChat PayReq; the app id and packageValue are
		 * fixed constants, not taken from the response.
		 */
		PayReq buildWeixinRequest(JSONObject obj)
		{
			PayReq req = new PayReq();
			req.appId			= "YOUR_WECHAT_APP_ID";
			req.partnerId		= obj.optString("partnerid");
			req.prepayId		= obj.optString("prepayid");
			req.packageValue	= "Sign=WXPay";
			req.nonceStr		= obj.optString("noncestr");
			req.timeStamp		= obj.optString("timestamp");
			req.sign			= obj.optString("sign");
			return req;
		}
		
		/**
		 * The Handler is created with the PayObject, which happens while a row is bound. The
		 * Alipay thread uses it to bring the result back so the toasts and list reload run on the
		 * thread that created it.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: {
					PayResult payResult = new PayResult((String) msg.obj);
					payResult.getResult();// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// resultStatus 为“9000”代表支付成功
					if (resultStatus.equals("9000")) {
						Toast.makeText(OrderListActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						getDataObject().refresh();
					} else if (resultStatus.equals("8000")) {
						Toast.makeText(OrderListActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OrderListActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
					break;
				}
			};
		};
		
		@Override
		public void parseResult(int task, JSONObject jsonObject) {
			// payType 1 selects Alipay; any other value, including a missing one (optInt gives 0),
			// takes the WeChat branch.
			int payType = jsonObject.optJSONObject("data").optInt("payType");
			if (payType == 1)
			{
				final String payInfo = jsonObject.optJSONObject("data").optString("payInfo");
				Runnable payRunnable = new Runnable() {
					
					@Override
					public void run() {
						// PayTask.pay blocks until Alipay returns, which is why it runs on its own
						// thread and posts its result string as message 1.
						PayTask alipay = new PayTask(OrderListActivity.this);
						String result = alipay.pay(payInfo, true);

						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}

				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
			else
			{
				// prepayData is itself a JSON string that must be parsed a second time; if parsing
				// fails, only the stack trace is printed and no toast is shown.
				String data = jsonObject.optJSONObject("data").optString("prepayData");
				try {
					JSONObject obj = new JSONObject(data);
					final IWXAPI msgApi = WXAPIFactory.createWXAPI(OrderListActivity.this, null);
					PayReq req = buildWeixinRequest(obj);
					msgApi.registerApp("YOUR_WECHAT_APP_ID");
					// A false return from sendReq means the request did not reach WeChat, so the
					// failure toast appears at once.
					boolean ret = msgApi.sendReq(req);
					if (!ret)
					{
						Toast.makeText(OrderListActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void error(int error, JSONObject jsonObject) {
			String msg = jsonObject.optString("msg");
			Toast.makeText(OrderListActivity.this, msg, Toast.LENGTH_LONG).show();
		}
		
	}
}
