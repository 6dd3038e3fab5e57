/*
 * Binds rows of an order's goods list, showing name, image, price and quantity. Tapping a row
 * opens GoodsDetailsActivity with the goods' skuId and storeId.
 */
package com.quabevio.me.order;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemAdapter extends BMBaseAdapter {
	
	public ItemAdapter(Context context, JSONArray items) {
		super(context, items, R.layout.item_order_goods);
	}

	@Override
	public void adaptData(View itemView, JSONObject goods) {
		TextView nameText = (TextView) itemView.findViewById(R.id.name_text);
		TextView priceText = (TextView) itemView.findViewById(R.id.price_text);
		TextView quantityText = (TextView) itemView.findViewById(R.id.quantity_text);
		ImageView imageView = (ImageView) itemView.findViewById(R.id.image_view);
		
		nameText.setText(goods.optString("goodsName"));
		// The image address is the ImageURL prefix followed by the goodsImage value.
		Util.displayImage(Constants.ImageURL + goods.optString("goodsImage"),imageView);
		// The price is shown as the server sends it, after a yuan sign, without number formatting.
		priceText.setText("￥" + goods.optString("buyPrice"));
		quantityText.setText("数量：" + goods.optString("buyNum"));
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Takes the goods from the view's tag rather than the adaptData parameter, so the
				// tap follows whatever item the row shows.
				JSONObject goods = (JSONObject) v.getTag();

				// context is the one given to the adapter, and that is what starts the details
				// screen.
				Intent intent = new Intent(context,GoodsDetailsActivity.class);
				intent.putExtra("goodsId",goods.optString("skuId"));
				intent.putExtra("storeId",goods.optString("storeId"));
				context.startActivity(intent);
			}
		});
	}
}
