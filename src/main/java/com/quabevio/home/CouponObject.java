/*
 * Requests the list of coupons by posting an empty parameter map to the discount list endpoint
 * under Constants.APIURL.
 */
package com.quabevio.home;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

public class CouponObject extends BaseObject {

    public CouponObject(String tag) {
        super(tag);
    }

    public void loadData() {
        Map<String, Object> m = new HashMap<String, Object>();
        String URL=Constants.APIURL+"/discount/getDiscountList";
        post(URL, m, 1);
    }
}
