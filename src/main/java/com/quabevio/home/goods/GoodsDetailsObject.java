/*
 * Loads one goods SKU of a store and, after parseResult, keeps its property ids in parameterKeys
 * and their current values in selectedParams. A caller edits selectedParams and calls
 * getSkuByParameter to fetch the SKU matching that combination; it posts with code 1 just as
 * loadData does, the code parseResult checks for.
 */
package com.quabevio.home.goods;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailsObject extends BaseObject {
	public String storeId;
	public String goodsId;
	public Map<String, String> selectedParams = new HashMap<String, String>();
	public ArrayList<String> parameterKeys = new ArrayList<String>();
	
	int count = 0;
	public int getCartItemCounts(){
		return count;
	}

	public GoodsDetailsObject(String tagName) {
		super(tagName);
	}

	@Override
	public void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/goodsContent/getGoodsSku";
		params.put("storeId", storeId);
		params.put("skuId", goodsId);
		post(URL, params, 1);
	}

	@Override
	public void parseResult(int method, JSONObject result) {
		if (1 == method) {
			// Replaces goodsId with the returned skuId, so a later loadData fetches the SKU just
			// found.
			goodsId = result.optJSONObject("data").optJSONObject("goodsSku").optString("skuId");
			parameterKeys.clear();
			this.data = result.optJSONObject("data").optJSONObject("goodsSku");
			count = result.optJSONObject("data").optInt("cartNum");
			// selectedParams is not cleared: property ids present in this reply are overwritten,
			// others keep their earlier values.
			JSONArray defParameters = data.optJSONArray("skuPropertys");
			for (int j = 0; j < defParameters.length(); j++) {
				JSONObject defParameter = defParameters.optJSONObject(j);
				String propertyId = defParameter.optString("propertyId");
				String valueId = defParameter.optString("propertyValueId");
				selectedParams.put(propertyId, valueId);
			}
			JSONArray parameters = data.optJSONArray("propertys");
			for (int i = 0; i < parameters.length(); i++) {
				JSONObject parameter = parameters.optJSONObject(i);
				parameterKeys.add(parameter.optString("propertyId"));
			}

		} else {
			loadData();
		}
	}
	
	public void getSkuByParameter(){
		JSONObject params = new JSONObject(selectedParams);
		Map<String, Object> para = new HashMap<String, Object>();
		String URL = Constants.APIURL + "/goodsContent/getGoodsSkuByProperty";
		JSONArray skuArray = new JSONArray();
		for(int i = 0; i< parameterKeys.size(); i++){
			String key = parameterKeys.get(i);
			JSONObject param = new JSONObject();
			try {
				param.put("propertyId", key);
				// getString throws if selectedParams lacks the key; the error is only printed and
				// the entry goes out with propertyId alone. E.g. {p1: v3} with keys [p1] gives
				// [{propertyId: p1, propertyValueId: v3}].
				param.put("propertyValueId", params.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			skuArray.put(param);
		}
		para.put("storeId", storeId);
		// Needs a parsed reply first, since parseResult sets data to the goodsSku object.
		para.put("contentId", data.optString("contentId"));
		para.put("skuProperty", skuArray);
		post(URL, para, 1);
	}
}
