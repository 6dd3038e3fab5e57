/*
 * Lists coupons and lets the user claim them. CouponObject supplies the data, and refreshUI binds
 * its "discounts" array to CouponAdapter, which styles each row by its "got" flag. Claiming a row
 * starts a GetCouponObject that carries the row's JSON and the list. On success it sets "got" to 1
 * on that JSON and asks the adapter to redraw, so the row switches to its claimed look without the
 * list being reloaded.
 */
package com.quabevio.home;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.app.App;
import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponActivity extends TitledActivity {

	protected ListView couponList;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_get_coupon);
		couponList = (ListView) findViewById(R.id.coupon_list);
	}

	@Override
	protected BaseObject createDataObject() {
		return new CouponObject(getClass().getName());
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("领取优惠券");
	}

	@Override
	public void refreshUI(BaseObject dataObject, int what) {
		// The whole adapter is rebuilt on each refresh. It reads the data object's "discounts"
		// array rather than the dataObject argument.
		couponList.setAdapter(new CouponAdapter(this,getDataObject().getJSONArray("discounts"), R.layout.item_coupon));
	}

	public class CouponAdapter extends BMBaseAdapter{
		public CouponAdapter(Context context, JSONArray data, int layoutId) {
			super(context, data, layoutId);
		}

		@Override
		public void adaptData(View item, JSONObject obj) {
			ImageView iv = (ImageView) item.findViewById(R.id.image_view);
			TextView getbtn = (TextView) item.findViewById(R.id.get_button);

			TextView amountText = (TextView) item.findViewById(R.id.amount_text);
			TextView titletext = (TextView) item.findViewById(R.id.title_text);
			TextView timetext = (TextView) item.findViewById(R.id.valid_to_text);
			TextView moneySymbleText = (TextView) item.findViewById(R.id.money_symble_text);
			// Only a "got" value of 1 counts as claimed. A missing flag reads as 0, so the row
			// stays claimable.
			if(obj.optInt("got")==1){
				// This branch sets no click listener, so disabling the button is what keeps a
				// claimed coupon from being requested again.
				getbtn.setEnabled(false);
				getbtn.setText("己领取");
				getbtn.setTextColor(getResources().getColor(R.color.background));
				getbtn.setBackgroundColor(getResources().getColor(R.color.background));
				getbtn.setBackgroundResource(R.drawable.background_get_coupon_button_invalid);
				moneySymbleText.setTextColor(getResources().getColor(R.color.background));
				amountText.setTextColor(getResources().getColor(R.color.background));
				iv.setImageResource(R.drawable.coupon_invalid);
			}else {
				getbtn.setEnabled(true);
				getbtn.setText("领取");
				getbtn.setTextColor(getResources().getColor(R.color.coupon_text));
				getbtn.setBackgroundColor(getResources().getColor(R.color.coupon_text));
				getbtn.setBackgroundResource(R.drawable.background_get_coupon_button);
				moneySymbleText.setTextColor(getResources().getColor(R.color.prop_name));
				amountText.setTextColor(getResources().getColor(R.color.prop_name));
				iv.setImageResource(R.drawable.coupon_valid);

				// The row's JSON is stored on the button as its tag, so the listener claims the
				// coupon of the row the button was bound to.
				getbtn.setTag(obj);
				getbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						JSONObject obj=(JSONObject)view.getTag();
						new GetCouponObject(obj,couponList).refresh();
					}
				});
			}

			amountText.setText(obj.optString("faceValue"));
			titletext.setText(obj.optString("name"));
			timetext.setText("有效期："+obj.optString("scopeTime"));
		}
	}

	static class GetCouponObject extends BaseObject{
		JSONObject coupon;
		ListView listView;
		public GetCouponObject(JSONObject obj,ListView list) {
			super("GetCouponActivity");
			coupon=obj;
			listView=list;
		}

		@Override
		public void loadData() {
			Map<String, Object> m = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/discount/getDiscount";

			// Only the coupon's discountId is sent. If the id is absent, optString sends an empty
			// string.
			m.put("discountId",coupon.optString("discountId"));
			post(URL, m, 1);
		}

		@Override
		public void parseResult(int what, JSONObject obj) {
			try {
				// The redraw below picks up this in-place change to the coupon JSON. No fresh list
				// is fetched.
				coupon.put("got",1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			((BaseAdapter)(listView.getAdapter())).notifyDataSetChanged();
		}

		@Override
		public void error(int what, JSONObject object) {
			// Failures show the server's "msg" text through the application context, so the toast
			// does not depend on the activity still being open.
			String errMsg=object.optString("msg");
			Toast.makeText(App.getInstance(),errMsg, Toast.LENGTH_LONG).show();
		}
	}
}
