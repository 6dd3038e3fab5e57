/*
 * Loads one order's details by id from getOrderInfo. After the base class parses the response, it
 * copies the order's storeId onto every item, so each item row carries its store id without going
 * back to the parent order.
 */
package com.quabevio.me.order;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsObject extends BaseObject {
	String orderId;

	public OrderDetailsObject(String tag,String orderId) {
		super(tag);
		this.orderId=orderId;
	}

	@Override
	public void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/btsOrder/getOrderInfo";
		// The id is posted exactly as the constructor received it.
		map.put("orderId",orderId);
		post(URL, map, 0);
	}

	@Override
	public void parseResult(int what, JSONObject object) {
		// The base class handles the response first, and the loop below then reads the parsed
		// "order" through getJSONObject.
		super.parseResult(what, object);

		JSONArray itemArray = getJSONObject("order").optJSONArray("items");
		for (int j = 0; j < itemArray.length(); j++) {
			JSONObject item = itemArray.optJSONObject(j);
			try {
				// put overwrites any storeId the item already has with the order-level value.
				item.put("storeId", getJSONObject("order").optString("storeId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
}
