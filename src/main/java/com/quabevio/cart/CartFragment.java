/*
 * Shows the shopping cart as one flat list of shop header rows, each followed by its item rows,
 * with a total price and a delete button. A CartObject sends the requests. refreshUI redraws the
 * list and total for cart-info and selection replies, and reloads the cart for any other tag. Row
 * buttons carry their row JSON as the view tag, and onClick turns clicks on them into CartObject
 * calls. An isCheck or checked value of 0 means selected, both for the check box drawable and in
 * CartObject.getSelected.
 */
package com.quabevio.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseFragment;
import com.bm.base.BaseObject;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BaseFragment {

	ListView cartList; 
	TextView emptyCartText;
	TextView rightButton;
	TextView currentLocationText;
	TextView totalText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cart, null);
		
		cartList = (ListView) view.findViewById(R.id.cart_list);
		emptyCartText = (TextView) view.findViewById(R.id.empty_cart_text);
		totalText = (TextView) view.findViewById(R.id.total_text);
		view.findViewById(R.id.cash_out_button).setOnClickListener(this);
		rightButton = (TextView) view.findViewById(R.id.right_button);
		rightButton.setOnClickListener(this);
		currentLocationText = (TextView) view.findViewById(R.id.current_location_text);
		
		return view;
	}

	/**
	 * Reloads each time the fragment starts, so changes made on other screens show up; the data
	 * object may not exist yet on the first start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(getDataObject() != null)
			getDataObject().refresh();
	}
	
	@Override
	public void refreshUI(BaseObject data, int tag) {
		// Both tags come from the cartSelect endpoint, which returns the whole cart, so both
		// redraw. Modify and delete replies fall to the else branch and trigger a fresh load.
		if (tag == CartObject.CartInfo || tag == CartObject.CartSelect) {
			JSONArray cartList = data.getJSONArray("cartList");
			totalText.setText("合计：￥" + data.getString("countPrice"));
			if (cartList.length() == 0) {
				emptyCartText.setVisibility(View.VISIBLE);
				// An empty cart hides the delete button; the list below the empty text is emptied too.
				rightButton.setVisibility(View.INVISIBLE);
			} else {
				emptyCartText.setVisibility(View.INVISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}
			// A new adapter is built on every redraw, so scroll position and rows are rebuilt from
			// the reply.
			this.cartList.setAdapter(new CartAdapter(getActivity(), convertData(cartList)));
		} else {
			data.refresh();
		}
	}
	
	
	/**
	 * Flattens shops into rows. A shop with two carts becomes three entries: a type 0 header
	 * (storeName, isCheck and showImgUrl renamed to name, checked and image) followed by its two
	 * carts as type 1. Each shop is expected to carry a carts array. The cart objects are changed
	 * in place, so type and storeId are also added to the loaded data.
	 */
	JSONArray convertData(JSONArray original){
		JSONArray converted = new JSONArray();
		for (int i = 0; i < original.length(); i++) {
			JSONObject shop = original.optJSONObject(i);
			JSONObject newShop = new JSONObject();
			try {
				newShop.put("type", 0);
				newShop.put("name", shop.optString("storeName"));
				newShop.put("checked", shop.optInt("isCheck"));
				newShop.put("image", shop.optString("showImgUrl"));
				newShop.put("storeId", shop.optString("storeId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			converted.put(newShop);
			
			JSONArray carts = shop.optJSONArray("carts");
			for (int j = 0; j < carts.length(); j++) {
				JSONObject cart = carts.optJSONObject(j);
				try {
					cart.put("type", 1);
					cart.put("storeId", shop.optString("storeId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				converted.put(cart);
			}
		}
		
		return converted;
	}
	
	@Override
	public BaseObject createDataObject() {
		return new CartObject(getTagName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			CartObject cartObject = (CartObject) getDataObject();
			cartObject.deleteCart();
			break;
		// The row type tells a shop header (sent by storeId) from an item (sent by cartId).
		case R.id.selection_button:{
			CartObject c = (CartObject) getDataObject();
			JSONObject item = (JSONObject) v.getTag();
			if(item.optInt("type") == 0){
				c.selectShop(item.optString("storeId"));
			}else{
				c.selectCart(item.optString("cartId"));
			}
			
		}
			break;
		case R.id.cash_out_button:{
			CartObject c = (CartObject) getDataObject();
			JSONArray selectedCarts  = c.getSelected();
			// getSelected returns only shops that have at least one selected item, so a length
			// above 1 means items from several shops; checkout accepts one shop at a time.
			if(selectedCarts.length() > 1){
				Toast.makeText(getActivity(), "每次只能选中一个店铺进行结算", Toast.LENGTH_LONG).show();
			}else if(selectedCarts.length() == 0){
				Toast.makeText(getActivity(), "请至少选择一个商品进行结算", Toast.LENGTH_LONG).show();
			}else{
				// Passes the selected shops and their items as a JSON string, together with the
				// countPrice from the last loaded reply.
				Intent intent = new Intent(getActivity(), ConfirmOrderActivity.class);
				intent.putExtra("cartItems", selectedCarts.toString());
				intent.putExtra("total", c.getString("countPrice"));
				startActivity(intent);
			}
		}
			break;
		case R.id.increase_button:{
			CartObject c = (CartObject) getDataObject();
			// Sends 1 as the quantity parameter; the CartModify reply makes refreshUI reload the
			// cart.
			c.modifyCart(((JSONObject)v.getTag()).optString("cartId"), 1);
		}
			break;
		case R.id.decrease_button:{
			CartObject c = (CartObject) getDataObject();
			c.modifyCart(((JSONObject)v.getTag()).optString("cartId"), -1);
		}
			break;
		default:
			break;
		}
	}

	class CartAdapter extends BMBaseAdapter {

		public CartAdapter(Context context, JSONArray data) {
			super(context, data, 0);
		}

		/**
		 * Inflates a new row on every call and ignores convertView, since header and item rows use
		 * different layouts.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			JSONObject json = getItem(position);
			
			if (json.optInt("type") == 0) {
				View headerView = layoutInflater.inflate(R.layout.item_cart_group_header, null);
				headerView.setTag(json);
				
				TextView nameText = (TextView) headerView.findViewById(R.id.name_text);
				ImageView imageView = (ImageView) headerView.findViewById(R.id.image_view);
				ImageView selectionButton = (ImageView) headerView.findViewById(R.id.selection_button);
				nameText.setText(json.optString("name"));
				// A checked value of 0 shows the ticked box.
				selectionButton.setImageResource(json.optInt("checked") == 0 ? R.drawable.check_box_checked : R.drawable.check_box_unchecked);
				selectionButton.setTag(json);
				selectionButton.setOnClickListener(CartFragment.this);
				Util.displayImage(Constants.ImageURL + json.optString("image"), imageView);
				
				headerView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject json = (JSONObject) v.getTag();
						Intent intent = new Intent(context, ShopDetailsActivity.class);
						intent.putExtra("id", json.optString("storeId"));
						context.startActivity(intent);
					}
				});
				return headerView;
			} else {
				View view = layoutInflater.inflate(R.layout.item_cart_goods, null);
				view.setTag(json);
				
				TextView nameText = (TextView) view.findViewById(R.id.name_text);
				TextView priceText = (TextView) view.findViewById(R.id.price_text);
				TextView quantityText = (TextView) view.findViewById(R.id.quantity_text);
				ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
				ImageView selectionButton = (ImageView) view.findViewById(R.id.selection_button);
				ImageView increaseButton = (ImageView) view.findViewById(R.id.increase_button);
				ImageView decreaseButton =(ImageView) view.findViewById(R.id.decrease_button);
				nameText.setText(json.optString("name"));
				selectionButton.setImageResource(json.optInt("isCheck") == 0 ? R.drawable.check_box_checked : R.drawable.check_box_unchecked);
				selectionButton.setTag(json);
				selectionButton.setOnClickListener(CartFragment.this);
				Util.displayImage(Constants.ImageURL + json.optString("image"), imageView);
				priceText.setText("￥" + json.optString("price"));
				quantityText.setText(json.optString("quantity"));
				increaseButton.setOnClickListener(CartFragment.this);
				increaseButton.setTag(json);
				decreaseButton.setOnClickListener(CartFragment.this);
				decreaseButton.setTag(json);
				
				// Opens goods details using skuId as goodsId and the storeId that convertData
				// copied onto the item.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						JSONObject json = (JSONObject) v.getTag();
						Intent intent = new Intent(context, GoodsDetailsActivity.class);
						intent.putExtra("goodsId", json.optString("skuId"));
						intent.putExtra("storeId", json.optString("storeId"));
						context.startActivity(intent);
					}
				});
				return view;
				
			}

		}

		/**
		 * getView builds and fills each row itself, so nothing is filled here.
		 */
		@Override
		public void adaptData(View view, JSONObject json) {

		}

	}

}
