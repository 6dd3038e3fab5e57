/*
 * Shows the user's past coupons on the screen inherited from GetCouponActivity, with the title
 * changed. createDataObject supplies a CouponHistoryList, and once it has loaded, refreshUI binds
 * its array through an adapter that draws every row as expired.
 */
package com.quabevio.me.mycoupon;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.base.BaseObject;
import com.quabevio.home.GetCouponActivity;

import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponHistoryActivity extends GetCouponActivity {

	@Override
	protected void initTitleBar() {
		titleText.setText("查看历史优惠券");
	}

	@Override
	protected BaseObject createDataObject() {
		return new CouponHistoryList(getTagName());
	}
	
	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		// The cast holds only while createDataObject returns a CouponHistoryList; any other data
		// object here throws ClassCastException.
		CouponHistoryList list = (CouponHistoryList) dataObject;

		couponList.setAdapter(new CouponHistoryAdapter(this,list.getList()));
	}
	
	class CouponHistoryAdapter extends CouponAdapter {

		public CouponHistoryAdapter(Context context, JSONArray items) {
			// Reuses the coupon row layout, so every id looked up in adaptData must exist in
			// item_coupon.
			super(context, items, R.layout.item_coupon);
		}

		@Override
		public void adaptData(View itemView, JSONObject item) {
			ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
			TextView getButton = (TextView) itemView.findViewById(R.id.get_button);
			TextView amountText = (TextView) itemView.findViewById(R.id.amount_text);
			TextView titleText = (TextView) itemView.findViewById(R.id.title_text);
			TextView validToText = (TextView) itemView.findViewById(R.id.valid_to_text);
			TextView moneySymbleText = (TextView) itemView.findViewById(R.id.money_symble_text);

			// Disabling the button means a tap on an expired coupon triggers nothing.
			getButton.setEnabled(false);
			getButton.setText("己过期");
			getButton.setTextColor(getResources().getColor(R.color.background));
			getButton.setBackgroundColor(getResources()
					.getColor(R.color.background));
			getButton.setBackgroundResource(R.drawable.background_get_coupon_button_invalid);
			moneySymbleText.setTextColor(getResources().getColor(
					R.color.background));
			amountText.setTextColor(getResources().getColor(R.color.background));
			
			// Every history row gets the invalid coupon image, whatever the item holds.
			imageView.setImageResource(R.drawable.coupon_invalid);
			// optString yields an empty string for a missing key, so such a field shows blank
			// rather than failing.
			amountText.setText(item.optString("faceValue"));
			titleText.setText(item.optString("name"));
			validToText.setText("有效期："+item.optString("scopeTime"));
		}
	}
}
