/*
 * Cart data model. Each action posts a parameter map to one of three cart endpoints under one of
 * the tags 0 to 3, and CartFragment.refreshUI tells the replies apart by these tags. Loading, item
 * selection and shop selection all use cartSelect, with an empty string for whichever id is not
 * used. getSelected and getSelectedIds read the loaded data without changing it.
 */
package com.quabevio.cart;

import com.bm.base.BaseObject;

import evsavan.youmeng.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartObject extends BaseObject {
	public static int CartInfo = 0;
	public static int CartSelect = 1;
	public static int CartModify = 2;
	public static int CartDelete = 3;

	public CartObject(String TAG) {
		super(TAG);
	}

	/**
	 * Sends cartSelect with both ids empty under the CartInfo tag.
	 */
	@Override
	public void loadData() {
		String URL = Constants.APIURL + "/btsCart/cartSelect";

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("storeId", "");
		param.put("cartId", "");
		post(URL, param, CartInfo);
	}

	public void selectCart(String cartId) {
		String URL = Constants.APIURL + "/btsCart/cartSelect";

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("cartId", cartId);
		param.put("storeId", "");
		post(URL, param, CartSelect);

	}

	public void selectShop(String shopId) {
		String URL = Constants.APIURL + "/btsCart/cartSelect";

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("storeId", shopId);
		param.put("cartId", "");
		post(URL, param, CartSelect);
	}

	public void modifyCart(String cartId, int quantity) {
		String URL = Constants.APIURL + "/btsCart/modifyCart";

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("cartId", cartId);
		// The quantity is sent as a decimal string; for example, -1 becomes "-1".
		param.put("quantity", String.format("%d", quantity));
		post(URL, param, CartModify);
	}
	
	public void deleteCart() {
		// Sends an empty map, so no cart ids go with the request.
		String URL = Constants.APIURL + "/btsCart/deleteCart";

		Map<String, Object> param = new HashMap<String, Object>();
		post(URL, param, CartDelete);
	}
	
	public JSONArray getSelected(){
		// Works on a deep copy made through toString, so removals never touch the displayed data.
		// Before the cart has loaded nothing is selected.
		JSONArray originalCart =  data == null ? new JSONArray() : data.optJSONArray("cartList");
		try {
			JSONArray newCart = new JSONArray(originalCart.toString());
			// Walks both arrays from the end so that each remove does not shift entries not yet
			// visited. Example: shop A with carts isCheck 0 and 1, and shop B with one cart with
			// isCheck 1, gives [A with its single isCheck 0 cart].
			for (int i = newCart.length() - 1; i >= 0; i--) {
				JSONArray carts = newCart.optJSONObject(i).optJSONArray("carts");
				for (int j = carts.length() - 1; j >= 0; j--) {
					JSONObject cart = carts.optJSONObject(j);
					if(cart.optInt("isCheck") == 1){
						carts.remove(j);
					}
				}
				if(carts.length() == 0)
					newCart.remove(i);
			}
			return newCart;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Flattens the cartIds of every selected item across shops into one array, for example
	 * ["12","15"].
	 */
	public JSONArray getSelectedIds(){
		JSONArray selectedItems = getSelected();
		JSONArray ids = new JSONArray();
		for (int i = 0; i < selectedItems.length(); i++) {
			JSONArray carts = selectedItems.optJSONObject(i).optJSONArray("carts");
			for (int j = 0; j < carts.length(); j++) {
				ids.put(carts.optJSONObject(j).optString("cartId"));
			}
		}
		return ids;
	}
}
