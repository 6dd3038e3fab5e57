/*
 * Loads the user's coupon history by posting an empty parameter map to the history endpoint, then
 * takes the page array from the response's "discounts" field under "data".
 */
package com.quabevio.me.mycoupon;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponHistoryList extends BaseList {
	
	public CouponHistoryList(String tagName) {
		super(tagName);
	}

	@Override
	public void loadData() {
		Map<String, Object> param = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/discount/getMyHistoryDiscountList";
		
		post(URL,param,0);
	}

	@Override
	protected JSONArray parsePage(JSONObject ret) {
		// Unwraps the response, which carries the list as data.discounts.
		return ret.optJSONObject("data").optJSONArray("discounts");
	}
}
