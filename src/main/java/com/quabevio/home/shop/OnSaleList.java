/*
 * Pages through a store's goods list. loadData posts the store, type, both sort orders, page
 * number and page size, plus each optional filter that is non-null. parsePage takes the goodsList
 * array from data. Callers set the public filter fields and then call refresh.
 */
package com.quabevio.home.shop;

import com.bm.base.BaseList;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品列表
 * 
 */
public class OnSaleList extends BaseList {
	public String storeId, brandId, categoryId,promotionId,popularizesId ;
	public String orderByPrice = "2";
	public String orderBySales = "1";
	public String priceStart, priceEnd;
	String type;

	public OnSaleList(String tagName,String type) {
		super(tagName);
		// Requests 100 items per page through pageSize.
		pageSize = 100;
		this.type = type;
	}

	@Override
	public JSONObject getObjectAtIndex(int index) {
		return getList().optJSONObject(index);
	}

	@Override
	public void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/store/getGoodsList";
		params.put("storeId", storeId);
		params.put("type", type);
		// Null filters are left out of the request; an empty string is still sent.
		if(null != priceEnd)
			params.put("priceEnd", priceEnd);
		if (null != priceStart)
			params.put("priceStart", priceStart);

		if(null != brandId)
			params.put("brandId", brandId);
		if(null != categoryId)
			params.put("categoryId", categoryId);
		if(null != promotionId)
			params.put("promotionId", promotionId);
		if(null != popularizesId)
			params.put("popularizesId", popularizesId);

		params.put("orderByPrice", orderByPrice);
		params.put("orderBySales", orderBySales);
		params.put("pageNum", currentPage);
		params.put("pageSize", pageSize);
		post(URL, params, 1);

	}

	@Override
	protected JSONArray parsePage(JSONObject page) {
		return page.optJSONObject("data").optJSONArray("goodsList");
	}
}
