/*
 * Fetches the default consignee by posting with no parameters and keeps the response's data
 * object; getString reads fields of its nested consignee, or returns null when there is none.
 */
package com.quabevio.cart;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import org.json.JSONObject;

public class DefaultAddressObject extends BaseObject {

	public DefaultAddressObject(String tag) {
		super(tag);
	}

	@Override
	public void loadData() {
		String URL = Constants.APIURL + "/casUserConsignee/getDefaultConsignee";
		post(URL, null, 1);
	}
	
	@Override
	public void parseResult(int what, JSONObject response) {
		data = response.optJSONObject("data");
	}
	
	@Override
	public String getString(String key) {
		return data.has("consignee") ? data.optJSONObject("consignee").optString(key) : null;
	}

}
