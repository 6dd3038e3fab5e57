/*
 * Lists the user's current coupons and, when started with a non-zero "mode" extra, works as a
 * picker that returns the tapped coupon's JSON as "result". The history block from the layout is
 * detached and served by MyCouponAdapter as one extra last row, and its button opens
 * CouponHistoryActivity through onClick. refreshUI rebuilds the adapter from the "discounts" array
 * each time data arrives.
 */
package com.quabevio.me.mycoupon;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCouponActivity extends TitledActivity {
	ListView couponList;
	View footerLayout;

	@Override
	protected void initTitleBar() {
		titleText.setText("我的优惠券");
	}

	@Override
	protected BaseObject createDataObject() {
		return new MyCouponObject(getTagName());
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_my_coupon);

		couponList = (ListView) findViewById(R.id.coupon_list);
		couponList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The footer row is returned without being bound, and nothing here sets
						// its tag, so coupon is null for it.
						JSONObject coupon = (JSONObject) view.getTag();
						
						// An absent extra reads as 0, which means browse only, so taps then do
						// nothing.
						if(coupon != null && getIntent().getIntExtra("mode", 0) != 0) {
							Intent intent = new Intent();
							// The coupon travels as a JSON string, which the caller must parse
							// back.
							intent.putExtra("result", coupon.toString());
							setResult(RESULT_OK,intent);
							finish();
						}
					}
				});
		
		footerLayout = findViewById(R.id.history_layout);
		footerLayout.findViewById(R.id.history_button).setOnClickListener(this);
		// A view can have only one parent, so it must leave the activity layout before the
		// ListView can hold it as a row.
		getRootView().removeView(footerLayout);
		// Rows of a ListView need AbsListView layout params; other params would fail when the list
		// lays it out.
		footerLayout
				.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		JSONArray list = dataObject.getJSONArray("discounts");

		couponList.setAdapter(new MyCouponAdapter(this, list,
				R.layout.item_coupon));

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.history_button) {
			Intent intent = new Intent(this, CouponHistoryActivity.class);
			startActivity(intent);
		}
		// super.onClick runs for every click, including after the history screen has been started.
		super.onClick(v);
	}

	class MyCouponAdapter extends BMBaseAdapter {

		public MyCouponAdapter(Context context, JSONArray items, int layout) {
			super(context, items, layout);
		}

		@Override
		public int getCount() {
			// One slot more than the coupons, for the footer: with 3 coupons the count is 4 and
			// position 3 is the footer; an empty list still shows the footer alone.
			return super.getCount() + 1;
		}

		@Override
		public View getView(int index, View conventView, ViewGroup group) {
			// The footer is returned directly and never bound as a coupon; when the list hands it
			// back for recycling, a coupon row gets a fresh view instead.
			if (index == this.items.length())
				return footerLayout;
			else
				return super.getView(index, conventView == footerLayout ? null : conventView, group);
		}

		@Override
		public void adaptData(View itemView, JSONObject item) {
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.image_view);
			TextView getButton = (TextView) itemView
					.findViewById(R.id.get_button);
			TextView amountText = (TextView) itemView
					.findViewById(R.id.amount_text);
			TextView titleText = (TextView) itemView
					.findViewById(R.id.title_text);
			TextView validToText = (TextView) itemView
					.findViewById(R.id.valid_to_text);
			TextView moneySymbleText = (TextView) itemView
					.findViewById(R.id.money_symble_text);

			// Hidden on every bind, so a recycled row never shows the button.
			getButton.setVisibility(View.GONE);
			amountText.setText(item.optString("faceValue"));
			titleText.setText(item.optString("name"));
			validToText.setText("有效期："+item.optString("scopeTime"));
		}
	}

}
