/*
 * Extends AddressObject with the form values that EditAddressActivity sets, plus a save call that
 * adds a new address or modifies the wrapped one.
 */
package com.quabevio.me.address;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditAddressObject extends AddressObject {

	public String regionId;
	public String name;
	public String detailedAddress;
	public String zipCode;
	public String phone;

	public EditAddressObject(String modelName, JSONObject data) {
		super(modelName, data);
	}

	/**
	 * Overridden with an empty body, so no result handling of its own runs here.
	 */
	@Override
	public void parseResult(int type, JSONObject result) {
	}

	public void save() {
		Map<String, Object> map = new HashMap<String, Object>();
		String url = Constants.APIURL;

		// With no wrapped address, the save goes to addConsignee without a consigneeId; otherwise
		// it goes to modifyConsignee with the wrapped consigneeId.
		if (this.data == null) {
			url = url + "/casUserConsignee/addConsignee";
		} else {
			url = url + "/casUserConsignee/modifyConsignee";
			map.put("consigneeId", data.optString("consigneeId"));
		}

		map.put("name", name);
		map.put("mobilePhone", phone);
		// Left out when no district was picked, so an edit that keeps its region sends no
		// regionId.
		if (this.regionId != null) {
			map.put("regionId", regionId);
		}
		map.put("address", detailedAddress);
		map.put("zipcode", zipCode);

		post(url, map, 3);
	}
}
