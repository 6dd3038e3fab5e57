/*
 * Turns the cart entries passed in the intent into an order. It lists stores and goods, with the
 * delivery address as the list header and the options and total as the footer. The user picks the
 * address, payment type and coupon on other screens and a delivery slot in a wheel picker; the
 * order is then created and payment starts. Picker screens are launched with the clicked view's id
 * as request code, and onActivityResult stores each returned JSON in address, payType or coupon.
 * Commit runs checkInput and then CreateOrderObject; refreshUI case 2 either opens
 * PaySucceededActivity for type 3 or starts a PayObject, whose reply goes to the Alipay SDK on a
 * worker thread or to the WeChat SDK. The default address arrives through the DefaultAddressObject
 * from createDataObject and refreshUI's default branch.
 */
package com.quabevio.cart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.core.WheelPickerAdapter;
import com.aigestudio.wheelpicker.view.WheelCurvedPicker;
import com.alipay.sdk.app.PayTask;
import com.bm.app.App;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.PayResult;
import com.quabevio.me.address.AddressListActivity;
import com.quabevio.me.mycoupon.MyCouponActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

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

public class ConfirmOrderActivity extends TitledActivity {
	
	/**
	 * Static handle on the screen, set in onCreateBM and reset to null in onDestroyBM; a second
	 * instance overwrites it, and the first one's destroy then clears it.
	 */
	public static ConfirmOrderActivity instance;
	
	ListView itemList;								//商品信息列表视图
	JSONObject address;								//收货地址信息
	JSONObject payType;								//支付类型
	JSONObject deliveryTime;						//配送时间
	JSONObject coupon;								//优惠券
	/**
	 * Entry the picker currently shows; it becomes deliveryTime only when OK is pressed, so
	 * scrolling and then cancelling changes nothing.
	 */
	JSONObject current;								//临时对象
	LinearLayout addressLayout, footerLayout;
	TextView	nameText, phoneText, addressText, 
				payTypeText, couponText, deliverTimeText, totalText;
	EditText	noticeField;
	WheelCurvedPicker pickerView;					//滚轮选择器
	View maskLayout;
	
	String storeId;
	/**
	 * Minutes from now to the earliest slot, read from the first store's deliveryTimes.
	 */
	int baseTime;									//基础时间（分）
	
	@Override
	protected void onCreateBM(Bundle savedInstanceState) {
		// instance is assigned before super.onCreateBM runs, so code reached during the base setup
		// already sees it.
		instance = this;
		super.onCreateBM(savedInstanceState);
	}
	
	@Override
	protected void onDestroyBM() {
		instance = null;
		super.onDestroyBM();
	}
	
	@Override
	protected void initTitleBar() {
		titleText.setText("提交订单");
	}
	
	/**
	 * 生成送货时间数组
	 * 最快送达，以及当天剩余的半小时时间段选择
	 */
	JSONArray generateTimeArray(int first) {
		JSONArray ret = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		Date time0 = new Date();							//首个时间
		// The deprecated Date setters are lenient, so minutes past 59 roll into the next hour or
		// day.
		time0.setMinutes(time0.getMinutes() + first);
		try {
			JSONObject jsonTime0 = new JSONObject();
			jsonTime0.put("time", time0.getTime());
			jsonTime0.put("string", "最快送达" + format.format(time0));
			ret.put(jsonTime0);
			// The day is taken after adding first, so if that offset already crosses midnight the
			// slots fill the following day.
			int day = time0.getDay();
			while (day == time0.getDay()) {
				// One minute is added before the label start and 29 after it, so each slot starts
				// a minute after the previous end and spans 30 minutes in total.
				time0.setMinutes(time0.getMinutes() + 1);
				String timeS = format.format(time0);
				time0.setMinutes(time0.getMinutes() + 29);
				String timeE = format.format(time0);
				JSONObject json = new JSONObject();
				json.put("time", time0.getTime());
				json.put("string", timeS + " - " + timeE);
				ret.put(json);
			}
		} catch (JSONException e) {
			// On a JSON error the entries built so far are still returned.
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_confirm_order);
		addressLayout = (LinearLayout) findViewById(R.id.address_layout);
		nameText = (TextView) findViewById(R.id.name_text);
		phoneText = (TextView) findViewById(R.id.phone_text);
		addressText = (TextView) findViewById(R.id.address_text);
		noticeField = (EditText) findViewById(R.id.notice_field);
		footerLayout = (LinearLayout) findViewById(R.id.footer_layout);
		payTypeText = (TextView) findViewById(R.id.pay_type_text);
		couponText = (TextView) findViewById(R.id.coupon_text);
		deliverTimeText = (TextView) findViewById(R.id.delivery_time_text);
		totalText = (TextView) findViewById(R.id.total_text);
		itemList = (ListView) findViewById(R.id.item_list);
		
		pickerView = (WheelCurvedPicker) findViewById(R.id.picker_view);
		pickerView.setOnWheelChangeListener(new AbstractWheelPicker.SimpleWheelChangeListener() {
			@Override
			public void onWheelSelected(int position, Object data) {
				current = (JSONObject) data;
			}
		});
		maskLayout = findViewById(R.id.mask_layout);
		maskLayout.setOnClickListener(this);
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		findViewById(R.id.address_layout).setOnClickListener(this);
		findViewById(R.id.pay_type_button).setOnClickListener(this);
		findViewById(R.id.coupon_button).setOnClickListener(this);
		findViewById(R.id.deliver_time_button).setOnClickListener(this);
		findViewById(R.id.commit_button).setOnClickListener(this);
		
		try {
			JSONArray items = new JSONArray(getIntent().getStringExtra("cartItems"));
			itemList.setAdapter(new OrderItemAdapter(this, convertData(items)));
			// storeId, deliveryTimes and cost come from the first store only, so cartItems must
			// hold at least one store object.
			storeId = items.optJSONObject(0).optString("storeId");
			baseTime = items.optJSONObject(0).optInt("deliveryTimes");
			JSONArray times = generateTimeArray(baseTime);
			pickerView.setAdapter(new TimeAdapter(times));
			current = times.optJSONObject(0);				//未滚动时即为首项
			// The total extra must be numeric text; parseFloat throws otherwise, and that
			// exception is not caught by this block.
			float total = Float.parseFloat(getIntent().getStringExtra("total"));											//商品总价
			int delivery = items.optJSONObject(0).optInt("cost");			//配送费用
			// Example: a total of 25.5 and a cost of 5 give 实付款：￥30.50(含5元配送费); cost is read with
			// optInt, so a fractional fee loses its fraction.
			String text = String.format("实付款：￥%.2f(含%d元配送费)", total + delivery, delivery);			
			totalText.setText(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Both layouts are detached from the root first because a view that already has a parent
		// cannot be added to the list. Their params are replaced with AbsListView params, as
		// ListView expects for header and footer views, and afterwards they scroll with the items.
		getRootView().removeView(addressLayout);
		getRootView().removeView(footerLayout);
		footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		addressLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		itemList.addHeaderView(addressLayout);
		itemList.addFooterView(footerLayout);
	}
	
	@Override
	protected BaseObject createDataObject() {
		return new DefaultAddressObject(getTagName());
	}
	
	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		// Tag 2 is the created-order reply; every other tag is treated as the default-address
		// reply.
		switch (tag) {
		case 2:
			// The order goes into App's globalOrder with the chosen address attached as consignee,
			// which PaySucceededActivity reads to show the total and the delivery address.
			App.getInstance().globalOrder = dataObject.getJSONObject("order");
			try {
				App.getInstance().globalOrder.put("consignee", address);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			//创建订单成功，提交支付
			CreateOrderObject order = (CreateOrderObject) dataObject;
			if (payType.optInt("type") != 3) {					//非货到付款
				String orderNumber = order.getJSONObject("order").optString("orderNumber");
				// PayObject acts on its own reply through its parseResult and error overrides.
				PayObject pay = new PayObject(getTagName(), orderNumber);
				pay.refresh();
			} else {
				String orderNumber = order.getJSONObject("order").optString("orderNumber");
				Intent intent = new Intent(this, PaySucceededActivity.class);
				intent.putExtra("orderNumber", orderNumber);
				startActivity(intent);
				finish();
			}
			break;
		default:
			//默认收货地址
			if (dataObject.getData() != null) {
				address = dataObject.getData().optJSONObject("consignee");
				refreshAddress();
			} else {
				// Without data, the name and phone are cleared and the address line becomes a
				// tap-to-add prompt.
				nameText.setText("");
				phoneText.setText("");
				String str = "尚未添加收货地址，点击添加";
				addressText.setText(str);
			}
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.commit_button:							//提交按钮
			if (checkInput()) {
				//提交
				CreateOrderObject order = new CreateOrderObject(getTagName());
				// checkInput has ensured that address, payType and deliveryTime are set;
				// deliveryTime's "time" is the slot's milliseconds as text, and the remark may be
				// empty.
				order.consigneeId = address.optString("consigneeId");
				order.payType = payType.optString("type");
				order.deliveryTime = deliveryTime.optString("time");
				order.remark = noticeField.getText().toString();
				if (coupon != null) {						//存在优惠券使用
					order.discountId = coupon.optString("discountId");
				}
				order.storeId = storeId;
				if (getIntent().getIntExtra("mode", 0) == 1) {						//直接购买
					// In mode 1 the first sku of the first store is sent as goodsId, which
					// switches CreateOrderObject to the fast-create endpoint with buyNum 1.
					try {
						order.goodsId = 
								new JSONArray(getIntent().getStringExtra("cartItems"))
									.getJSONObject(0).getJSONArray("carts").getJSONObject(0).getString("skuId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				order.setListener(this);
				order.refresh();
			}
			break;
		case R.id.address_layout:							//收货地址
			Intent intent = new Intent(this, AddressListActivity.class);
			intent.putExtra("mode", 1);
			// The clicked view's id doubles as the request code, and onActivityResult uses it to
			// tell which selection came back.
			startActivityForResult(intent, view.getId());
			break;
		case R.id.pay_type_button:							//支付方式
			intent = new Intent(this, PayTypeActivity.class);
			startActivityForResult(intent, view.getId());
			break;
		case R.id.coupon_button:							//优惠券
			intent = new Intent(this, MyCouponActivity.class);
			intent.putExtra("mode", 1);
			startActivityForResult(intent, view.getId());
			break;
		case R.id.deliver_time_button:						//送货时间
			// Only the mask is made visible here; OK and cancel set it back to invisible.
			maskLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.ok_button:								//确认
			// There is no break: after the picked entry is copied to deliveryTime and its label is
			// shown, control falls into the cancel case to hide the mask.
			deliveryTime = current;
			deliverTimeText.setText(deliveryTime.optString("string"));
		case R.id.cancel_button:
			maskLayout.setVisibility(View.INVISIBLE);
			break;
		default:
			super.onClick(view);
			break;
		}
	}
	
	/**
	 * 检查输入
	 */
	boolean checkInput() {
		// Checks payment type, then delivery time, then address, and toasts only the first one
		// missing; the coupon is optional, so true needs only those three.
		boolean ret = false;
		if (payType == null) {
			Toast.makeText(ConfirmOrderActivity.this, "请选择付款方式", Toast.LENGTH_LONG).show();
		} else if (deliveryTime == null) {
			Toast.makeText(ConfirmOrderActivity.this, "请选择送货时间", Toast.LENGTH_LONG).show();
		} else if (address == null) {
			Toast.makeText(ConfirmOrderActivity.this, "请填写收货地址", Toast.LENGTH_LONG).show();
		} else {
			ret = true;
		}
		return ret;
	}
	
	JSONArray convertData(JSONArray data) {
		// Flattens stores into one adapter list: each store becomes a type 0 header entry followed
		// by its cart items, which are tagged type 1 and given the store's storeId. Example:
		// [{storeName A, carts [x, y]}, {storeName B, carts [z]}] becomes [A, x, y, B, z]. Cart
		// objects are changed in place, not copied, and every store must carry a carts array.
		JSONArray ret = new JSONArray();
		for (int index = 0; index < data.length(); index++) {
			JSONObject shop = data.optJSONObject(index);
			JSONObject shopAlt = new JSONObject();
			try {
				shopAlt.put("type", 0);
				shopAlt.put("name", shop.optString("storeName"));
				shopAlt.put("checked", shop.optInt("isCheck"));
				shopAlt.put("image", shop.optString("showImgUrl"));
				shopAlt.put("storeId", shop.optString("storeId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret.put(shopAlt);
			JSONArray items = shop.optJSONArray("carts");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				try {
					item.put("type", 1);
					item.put("storeId", shop.optString("storeId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ret.put(item);
			}
		}
		return ret;
	}
	
	void refreshAddress() {
		// getString throws on a missing field; the catch comes after any fields already set, so a
		// partial address can show. The region names and street are joined without separators.
		try {
			nameText.setText("收货人：" + address.getString("name"));
			phoneText.setText(address.getString("mobilePhone"));
			String str = "收货地址：" + address.getString("regionName1") + address.getString("regionName2") 
								+ address.getString("regionName3") + address.getString("address");
			addressText.setText(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK replies count, each carrying the chosen record as JSON text in the result
		// extra; cancelling keeps the earlier choice, and a coupon once picked cannot be removed
		// here.
		if (resultCode == RESULT_OK) {
			if (requestCode == R.id.address_layout) {
				String json = data.getStringExtra("result");
				try {
					address = new JSONObject(json);
					refreshAddress();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == R.id.pay_type_button) {
				String json = data.getStringExtra("result");
				try {
					payType = new JSONObject(json);
					payTypeText.setText(payType.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == R.id.coupon_button) {
				String json = data.getStringExtra("result");
				try {
					coupon = new JSONObject(json);
					couponText.setText(coupon.getString("name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 服务器创建订单
	 */
	public static class CreateOrderObject extends BaseObject {
		
		public String			consigneeId;				//收货人ID
		public String			payType;					//付款类型
		public String			deliveryTime;				//配送时间
		public String			discountId;					//优惠券ID
		public String			storeId;					//供应商ID
		public String			remark;						//备注
		public String			goodsId;					//商品ID
		
		public CreateOrderObject(String tag) {
			super(tag);
		}
		
		@Override
		public void loadData() {
			Map<String, Object> map = new HashMap<String, Object>();
			String URL;
			// Without goodsId the cart contents are ordered through createOrder; with it,
			// fastCreate buys one unit of that sku.
			if (goodsId == null) {
				URL = Constants.APIURL + "/btsOrder/createOrder";
			} else {
				URL = Constants.APIURL + "/btsOrder/fastCreate";
				map.put("skuId", goodsId);
				map.put("buyNum", "1");
			}
			map.put("consigneeId", consigneeId);
			map.put("payType", payType);
			map.put("storeId", storeId);
			// discountId is left out of the request entirely when no coupon was chosen.
			if (discountId != null) {
				map.put("discountId", discountId);
			}
			map.put("deliveryTime", deliveryTime);
			map.put("remark", remark);
			// Posted with code 2, the same value refreshUI's order branch tests.
			post(URL, map, 2);
		}
	}
	
	/**
	 * 支付对象
	 */
	class PayObject extends BaseObject {
		
		String orderNumber;
		
		public PayObject(String tag, String orderNumber) {
			super(tag);
			this.orderNumber = orderNumber;
		}

		@Override
		public void loadData() {
			Map<String, Object> map = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/pay/createPay";
			map.put("orderNumber", orderNumber);
			post(URL, map, 0);
		}
		
		/**
		 * Builds the WeChat pay request from the server's prepay fields; packageValue is fixed,
		 * and a missing field becomes an empty string through optString.
		 */
		PayReq buildWeixinRequest(JSONObject data) {
			PayReq request = new PayReq();
			request.appId = "YOUR_WECHAT_APP_ID";
			request.partnerId = data.optString("partnerid");
			request.prepayId = data.optString("prepayid");
			request.packageValue = "Sign=WXPay";
			request.nonceStr = data.optString("noncestr");
			request.timeStamp = data.optString("timestamp");
			request.sign = data.optString("sign");
			return request;
		}
		
		/**
		 * Created without a looper argument, so the handler binds to the thread that builds this
		 * PayObject; the Alipay worker thread posts its result here, so the toasts and navigation
		 * run on that thread.
		 */
		private Handler mHandler = new Handler() {
			public String getValue(String content, String key) {
				String prefix = key + "=";
				// Returns the text after key= up to the last & in content; for
				// body=a&subject=X&total=1 and the key subject it gives X.
				return content.substring(content.indexOf(prefix) + prefix.length(), content.lastIndexOf("&"));
			}
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					PayResult payResult = new PayResult((String) msg.obj);
					// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
					String resultInfo = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (resultStatus.equals("9000")) {
						Toast.makeText(ConfirmOrderActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
						ConfirmOrderActivity.this.getDataObject().refresh();
						// The order number passed to the success screen is the subject value of
						// the result info.
						String orderNumber = getValue(resultInfo, "subject");
						Intent intent = new Intent(ConfirmOrderActivity.this, PaySucceededActivity.class);
						intent.putExtra("orderNumber", orderNumber);
						ConfirmOrderActivity.this.startActivity(intent);
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (resultStatus.equals("8000")) {
							Toast.makeText(ConfirmOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
						} else {
							// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
							Toast.makeText(ConfirmOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
						}
					}
					// Every Alipay outcome, success or not, closes this screen.
					ConfirmOrderActivity.this.finish();
					break;
				default:
					break;
				}
			};
		};
		
		@Override
		public void parseResult(int what, JSONObject response) {
			// payType 1 sends payInfo to Alipay; any other value is handled as WeChat, whose
			// prepayData is itself a JSON string.
			int payType = response.optJSONObject("data").optInt("payType");
			if (payType == 1) {										//支付宝支付方式
				final String payInfo = response.optJSONObject("data").optString("payInfo");
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						// 构造PayTask 对象
						PayTask alipay = new PayTask(ConfirmOrderActivity.this);
						// 调用支付接口，获取支付结果
						String result = alipay.pay(payInfo, true);
						
						// The result string travels to mHandler as what 1, the only case it acts
						// on.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				// 必须异步调用
				Thread payThread = new Thread(payRunnable);
				payThread.start();
				// The data object is refreshed right after the thread starts, without waiting for
				// the payment result.
				ConfirmOrderActivity.this.getDataObject().refresh();
				
			} else {												//微信支付方式
				final String jsonStr = response.optJSONObject("data").optString("prepayData");
				JSONObject object;
				try {
					object = new JSONObject(jsonStr);
					PayReq req = buildWeixinRequest(object);
					IWXAPI api = WXAPIFactory.createWXAPI(ConfirmOrderActivity.this, null);
					api.registerApp("YOUR_WECHAT_APP_ID");
					// A false return only means the request could not be handed over; the payment
					// outcome itself is not seen in this class.
					boolean ret = api.sendReq(req);
					if (!ret) {
						Toast.makeText(ConfirmOrderActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void error(int what, JSONObject response) {
			String message = response.optString("msg");
			// Shows the server's msg text as the failure message.
			Toast.makeText(ConfirmOrderActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * 时间适配器
	 * 封装自WheelPickerAdapter
	 */
	static class TimeAdapter extends WheelPickerAdapter {
		
		/**
		 * Entries from generateTimeArray; getString supplies each label, and getItem returns the
		 * whole JSONObject, which the wheel listener casts into current.
		 */
		JSONArray data;
		
		public TimeAdapter(JSONArray data) {
			this.data = data;
		}
		
		@Override
		public String getString(int index) {
			return data.optJSONObject(index).optString("string");
		}

		@Override
		public Object getItem(int index) {
			return data.optJSONObject(index);
		}
		
		@Override
		public int getCount() {
			return data.length();
		}
		
	}
	
}
