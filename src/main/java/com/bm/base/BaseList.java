/*
 * refresh resets the page counter to 1 and loadMore increments it, then each calls the subclass's
 * loadData, which must read currentPage and pageSize to request that page. When the reply arrives,
 * parseResult takes the page array from parsePage and either replaces the kept list or extends it.
 */
package com.bm.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paged list: page 1 replaces the list, each later page is appended to the same array.
 */
public abstract class BaseList extends BaseObject {

	protected int currentPage = 1;
	protected int pageSize = 10;
	private JSONArray list;

	public BaseList(String tag) {
		super(tag);
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public JSONArray getList() {
		return list;
	}

	public JSONObject getObjectAtIndex(int index) {
		return getList().optJSONObject(index);
	}

	protected JSONArray parsePage(JSONObject reply) {
		return null;
	}

	@Override
	public void parseResult(int what, JSONObject reply) {
		JSONArray page = parsePage(reply);
		// A later page with no list yet becomes the list, and a null later page leaves the list
		// unchanged. For example, pages of 10, 10 and 1 items give lists of 10, 20 and 21, and a
		// refresh drops back to 10.
		if (currentPage == 1 || list == null)
			list = page;
		else if (page != null)
			for (int i = 0; i < page.length(); i++)
				list.put(page.opt(i));
	}

	@Override
	public void refresh() {
		currentPage = 1;
		loadData();
	}

	public void loadMore() {
		currentPage++;
		loadData();
	}

}
