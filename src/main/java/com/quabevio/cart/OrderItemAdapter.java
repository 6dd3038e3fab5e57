/*
 * Shows the flat list built by convertData: type 0 entries render as a store header with name and
 * logo, and all others as a goods row with name, image, price and quantity. Each row is inflated
 * anew, ignoring convertView, and keeps its JSON entry as the view tag. The click listener reads
 * that tag back to open store details by storeId or goods details by skuId and storeId. Image
 * paths are relative and prefixed with Constants.ImageURL.
 */
package com.quabevio.cart;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemAdapter extends BMBaseAdapter {

	public OrderItemAdapter(Context context, JSONArray items) {
		super(context, items, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		JSONObject item = getItem(position);
		View view;
		// Only type 0 is a store; a missing type reads as 0 through optInt, so such an entry is
		// drawn as a store header.
		if (item.optInt("type") == 0) {					//供应商类型
			view = inflater.inflate(R.layout.item_order_group_header, null);
			TextView nameText = (TextView) view.findViewById(R.id.name_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			nameText.setText(item.optString("name"));
			Util.displayImage(Constants.ImageURL + item.optString("image"), imageView);
			view.setTag(item);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject item = (JSONObject) v.getTag();
					
					Intent intent = new Intent(context, ShopDetailsActivity.class);
					intent.putExtra("id", item.optString("storeId"));
					context.startActivity(intent);
				}
			});
		} else {										//商品类型
			view = inflater.inflate(R.layout.item_order_goods, null);
			
			TextView nameText = (TextView) view.findViewById(R.id.name_text);
			TextView priceText = (TextView) view.findViewById(R.id.price_text);
			TextView quantityText = (TextView) view.findViewById(R.id.quantity_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			nameText.setText(item.optString("name"));
			Util.displayImage(Constants.ImageURL + item.optString("image"), imageView);
			// Price and quantity are shown as sent, with no number formatting.
			priceText.setText("￥" + item.optString("price"));
			quantityText.setText("数量：" + item.optString("quantity"));
			view.setTag(item);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject item = (JSONObject) v.getTag();
					Intent intent = new Intent(context, GoodsDetailsActivity.class);
					intent.putExtra("goodsId", item.optString("skuId"));
					intent.putExtra("storeId", item.optString("storeId"));
					context.startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * Left empty because getView fills every row itself.
	 */
	@Override
	public void adaptData(View itemView, JSONObject item) {
	}

}
