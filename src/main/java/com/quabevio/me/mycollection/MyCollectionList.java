/*
 * Loads the user's favorites of one category by posting type to getFavorites. parseResult keeps
 * the response's "data" object, and getList returns that object's "favorites" array. type must be
 * set before each load, because loadData sends its current value.
 */
package com.quabevio.me.mycollection;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionList extends BaseList {

	/** 收藏的类别：店铺or商品 */
	public String type;

	public MyCollectionList(String className) {
		super(className);
	}

	@Override
	public JSONArray getList() {
		return data.optJSONArray("favorites");
	}

	@Override
	public void loadData() {
		String urlStr = Constants.APIURL + "/casUserFavorite/getFavorites";
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("type", type);
		post(urlStr, values, 1);
	}

	@Override
	public void parseResult(int tag, JSONObject data) {
		// This replaces the stored data with the response's "data" member. optJSONObject gives
		// null when that member is missing.
		this.data = data.optJSONObject("data");
	}

	@Override
	protected JSONArray parsePage(JSONObject o) {
		return null;
	}

}
