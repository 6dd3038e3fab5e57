/*
 * Confirms an order by showing the total, freight and consignee from App's globalOrder, which
 * ConfirmOrderActivity fills before starting this screen. One button opens the order list and
 * closes this screen; the other brings the main screen forward with index 0. A
 * DefaultAddressObject is supplied as the data object, but refreshUI ignores its reply.
 */
package com.quabevio.cart;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bm.app.App;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.quabevio.me.order.OrderListActivity;

import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySucceededActivity extends TitledActivity {
	
	@Override
	protected void initTitleBar() {
		titleText.setText("支付成功");
		rightButtonOpt.setVisibility(View.INVISIBLE);
		findViewById(R.id.view_button).setOnClickListener(this);
		findViewById(R.id.home_button).setOnClickListener(this);
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_pay_succeeded);
		// globalOrder must be set before this screen starts; if it is null, the lookups here fail.
		JSONObject order = App.getInstance().globalOrder;
		// Example: totalAmount 30.5 and cost 5 show ￥30.5（含运费5元）; the text is built by
		// concatenation, and format gets no arguments.
		String text = String.format("￥" + order.optString("totalAmount") + "（含运费" + order.optString("cost") + "元）");
		TextView totalText = (TextView) findViewById(R.id.total_text);
		totalText.setText(text);
		
		TextView nameText = (TextView) findViewById(R.id.name_text);
		TextView phoneText = (TextView) findViewById(R.id.phone_text);
		TextView addressText = (TextView) findViewById(R.id.address_text);
		
		try {
			// A missing consignee or field is caught, leaving the remaining text views unset.
			JSONObject address = order.getJSONObject("consignee");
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
	protected BaseObject createDataObject() {
		return new DefaultAddressObject(this.getTagName());
	}
	
	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_button:							//查看订单
			Intent intent = new Intent(this, OrderListActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.home_button:							//返回首页
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing main activity forward and closes the
			// activities above it, instead of creating another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("index", 0);
			startActivity(intent);
			break;
		default:
			
			break;
		}
		// super.onClick runs after both buttons as well as for any other view.
		super.onClick(view);
	}
	
}
