/*
 * Pages through the user's orders. Each load posts the status filter along with the page size and
 * number. parsePage unwraps data.orders, returns an empty array when that key is absent, and
 * stamps every item with its order's storeId.
 */
package com.quabevio.me.order;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderList extends BaseList {

	/**
	 * Sent as the "status" filter on each load; it is public so callers can change it before
	 * reloading, and it defaults to "100".
	 */
	public String type = "100";

	public OrderList(String tag) {
		super(tag);
	}

	@Override
	public JSONObject getObjectAtIndex(int index) {
		// optJSONObject returns null for an index out of range or for an entry that is not an
		// object.
		return getList().optJSONObject(index);
	}

	@Override
	public void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/btsOrder/getOrderlist";
		map.put("status", type);
		// pageSize and currentPage come from BaseList; this class only forwards them.
		map.put("pageSize", pageSize);
		map.put("pageNum", currentPage);
		post(URL, map, 0);
	}

	@Override
	protected JSONArray parsePage(JSONObject object) {
		JSONArray array = object.optJSONObject("data").optJSONArray("orders");
		// A response without "orders" yields an empty page rather than null.
		if (array == null)
			array = new JSONArray();
		else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject shopItem = array.optJSONObject(i);
				JSONArray itemArray = shopItem.optJSONArray("items");
				for (int j = 0; j < itemArray.length(); j++) {
					JSONObject item = itemArray.optJSONObject(j);
					try {
						// Each item receives the storeId of the order that contains it, matching
						// what OrderDetailsObject does for a single order.
						item.put("storeId", shopItem.optString("storeId"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return array;
	}
}
