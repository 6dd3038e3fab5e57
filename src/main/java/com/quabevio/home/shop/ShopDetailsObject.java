/*
 * Holds a store id and, in loadData, posts it as "storeId" to the store-detail API endpoint,
 * passing 0 as the post tag.
 */
package com.quabevio.home.shop;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

public class ShopDetailsObject extends BaseObject {

	public String id;

	public ShopDetailsObject(String tag, String id) {
		super(tag);
		this.id = id;
	}

	@Override
	public void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/store/getStroeDetail";
		map.put("storeId", id);
		post(URL, map, 0);
	}

}
