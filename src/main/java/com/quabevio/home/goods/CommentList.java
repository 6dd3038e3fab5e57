/*
 * Fetches comments for one goods and store pair and exposes them as a JSON array. loadData posts
 * the query, and parsePage takes the data.comment array out of the response.
 */
package com.quabevio.home.goods;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentList extends BaseList {

	String goodsId;
	String storeId;
	
	public CommentList(String tag, String goodsId,String storeId) {
		super(tag);
		this.goodsId = goodsId;
		this.storeId = storeId;
	}

	@Override
	public JSONObject getObjectAtIndex(int index) {
		// optJSONObject returns null for an index out of range or for an entry that is not an
		// object.
		return this.getList().optJSONObject(index);
	}

	@Override
	public void loadData() {
		Map<String, Object> map = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/comment/getComments";
		map.put("goodsId",goodsId);
		map.put("storeId",storeId);
		// Only page 1 is requested, with a page size of 100, so at most 100 comments are loaded.
		map.put("pageSize", "100");
		map.put("pageNum", "1");
		post(URL, map, 1);
	}

	@Override
	protected JSONArray parsePage(JSONObject response) {
		return response.optJSONObject("data").optJSONArray("comment");
	}

}
