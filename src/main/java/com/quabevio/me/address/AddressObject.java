/*
 * Wraps one address JSON object and sends actions on it to the server. loadData fetches nothing:
 * it only signals change type 0 when an address was supplied. destroy and setDefault post the
 * address's consigneeId to delete it or make it the default, tagged as types 1 and 2.
 */
package com.quabevio.me.address;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddressObject extends BaseObject {

	public AddressObject(String modelName, JSONObject data) {
		super(modelName);
		this.data = data;
	}

	@Override
	public void loadData() {
		if (data != null) {
			asyncNotifyDataObjectChanged(0);
		}
	}

	public void destroy() {
		Map<String, Object> map = new HashMap<String, Object>();
		String url = Constants.APIURL + "/casUserConsignee/deleteConsignee";
		map.put("consigneeId", data.optString("consigneeId"));
		post(url, map, 1);
	}

	public void setDefault() {
		Map<String, Object> map = new HashMap<String, Object>();
		String url = Constants.APIURL + "/casUserConsignee/setDefaultConsignee";
		map.put("consigneeId", data.optString("consigneeId"));
		post(url, map, 2);
	}
}
