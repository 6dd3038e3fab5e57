/*
 * Fetches the user's current coupons by posting with no parameter map; MyCouponActivity reads the
 * "discounts" array from the result.
 */
package com.quabevio.me.mycoupon;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

public class MyCouponObject extends BaseObject {
	
	public MyCouponObject(String tagName) {
		super(tagName);
	}

	@Override
	public void loadData() {
		String URL = Constants.APIURL + "/discount/getMyDiscountList";
		
		post(URL, null, 0);
	}
}
