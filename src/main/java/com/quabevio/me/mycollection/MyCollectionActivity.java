/*
 * Lists the user's favorites in two tabs, shops and goods, backed by a single MyCollectionList.
 * Its type field picks the category: "4" for shops and "1" for goods. Clicking a tab calls
 * resetButtons, which highlights that tab, shows the matching list, sets type and refreshes.
 * refreshUI then builds the adapter that fits the current type. Each row's like button gets its
 * own LikeObject, which sends an add or delete request and flips the row's "unfollowed" flag and
 * label. The item click handlers expect each row view's tag to hold that row's JSON object.
 */
package com.quabevio.me.mycollection;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.quabevio.home.shop.ShopDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends TitledActivity {

	/**
	 * These arrays are parallel: index i pairs a tab button with its indicator image. Index 0 is
	 * the shop tab and index 1 is the goods tab. The loop in initView sizes both arrays from
	 * ButtonIds.length.
	 */
	static int[] ButtonIds = new int[] { R.id.shop_button, R.id.goods_button };
	static int[] IndicatorIds = new int[] { R.id.shop_indicator_image, R.id.goods_indicator_image };
	ArrayList<TextView> buttons = new ArrayList<TextView>();
	ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	GridView goodsList; // 商品列表
	ListView shopList; // 店铺列表

	@Override
	protected void initTitleBar() {
		titleText.setText("我的收藏");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_my_collection);

		for (int i = 0; i < ButtonIds.length; i++) {
			buttons.add((TextView) findViewById(ButtonIds[i]));
			indicators.add((ImageView) findViewById(IndicatorIds[i]));
			// The tag stores the tab index, which onClick passes to resetButtons.
			buttons.get(i).setTag(i);
			buttons.get(i).setOnClickListener(this);
		}

		goodsList = (GridView) findViewById(R.id.goods_list);
		goodsList.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject goods = (JSONObject) view.getTag();
				Intent intent = new Intent(MyCollectionActivity.this, GoodsDetailsActivity.class);
				// For goods, the details screen receives the row's skuId as goodsId, along with
				// its storeId.
				intent.putExtra("goodsId", goods.optString("skuId"));
				intent.putExtra("storeId", goods.optString("storeId"));
				startActivity(intent);
			}
		});
		shopList = (ListView) findViewById(R.id.shop_list);
		shopList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject shop = (JSONObject) view.getTag();
				Intent intent = new Intent(MyCollectionActivity.this, ShopDetailsActivity.class);
				// For shops, the row's "content" value is used as the shop id.
				intent.putExtra("id", shop.optString("content"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected BaseObject createDataObject() {
		MyCollectionList collections = new MyCollectionList(this.getClass().getName());
		// The list starts on the shop category, which matches tab 0.
		collections.type = "4"; // 默认店铺
		return collections;
	}

	@Override
	public void refreshUI(BaseObject data, int what) {
		MyCollectionList list = (MyCollectionList) data;
		// Any type other than "1" goes to the shop list adapter.
		if (list.type == "1") {
			goodsList.setAdapter(new GoodsAdapter(this, list.getList()));
		} else {
			shopList.setAdapter(new ShopAdapter(this, list.getList()));
		}
	}

	/**
	 * Highlights the tab at index and switches both the visible list and the query type. For
	 * example, index 1 turns the goods button white and shows its indicator, turns the shop button
	 * blue, shows the goods grid and reloads with type "1".
	 */
	void resetButtons(int index) {
		for (int i = 0; i < buttons.size(); i++) {
			if (i == index) {
				buttons.get(i).setTextColor(getResources().getColor(R.color.white));
				indicators.get(i).setVisibility(View.VISIBLE);
			} else {
				buttons.get(i).setTextColor(getResources().getColor(R.color.blue));
				indicators.get(i).setVisibility(View.INVISIBLE);
			}
		}

		MyCollectionList list = (MyCollectionList) getDataObject();
		if (index == 0) { // 收藏的店铺
			goodsList.setVisibility(View.INVISIBLE);
			shopList.setVisibility(View.VISIBLE);
			list.type = "4";
			// The refresh reuses the same list object. Its data reaches the screen through
			// refreshUI.
			list.refresh();
		} else { // 收藏的商品
			goodsList.setVisibility(View.VISIBLE);
			shopList.setVisibility(View.INVISIBLE);
			list.type = "1";
			list.refresh();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.shop_button:
			case R.id.goods_button:
				resetButtons((Integer) view.getTag());
				break;
			default:
				super.onClick(view);
				break;
		}
	}

	class GoodsAdapter extends BMBaseAdapter {

		public GoodsAdapter(Context ctx, JSONArray data) {
			super(ctx, data, R.layout.item_collection_goods);
		}

		@Override
		public void adaptData(View view, JSONObject data) {
			TextView nameText = (TextView) view.findViewById(R.id.name_text);
			TextView priceText = (TextView) view.findViewById(R.id.price_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			TextView likeButton = (TextView) view.findViewById(R.id.like_button);
			nameText.setText(data.optString("name"));
			// The price is shown with a yuan sign prefix, for example "￥12.5".
			priceText.setText("￥" + data.optString("price"));
			Util.displayImage(Constants.ImageURL + data.optString("image"), imageView);
			// The row JSON is stored on the button so that LikeObject can read and update it at
			// click time.
			likeButton.setTag(data);
			// A new LikeObject is created each time a row is bound. It sends type "1" for goods.
			likeButton.setOnClickListener(new LikeObject(MyCollectionActivity.this.getTagName(), likeButton, "1"));
		}
	}

	class ShopAdapter extends BMBaseAdapter {

		public ShopAdapter(Context ctx, JSONArray data) {
			super(ctx, data, R.layout.item_collection_shop);
		}

		@Override
		public void adaptData(View view, JSONObject data) {
			TextView nameText = (TextView) view.findViewById(R.id.name_text);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			TextView likeButton = (TextView) view.findViewById(R.id.like_button);
			nameText.setText(data.optString("name"));
			Util.displayImage(Constants.ImageURL + data.optString("image"), imageView);
			likeButton.setTag(data);
			likeButton.setOnClickListener(new LikeObject(MyCollectionActivity.this.getTagName(), likeButton, "4"));
		}
	}

	/**
	 * Acts as the like button's click listener and as its request object. onClick calls refresh,
	 * and loadData and parseResult both work on the JSON stored in the button's tag.
	 */
	class LikeObject extends BaseObject implements View.OnClickListener {

		TextView button;
		String type;

		public LikeObject(String className, TextView likeButton, String t) {
			super(className);
			button = likeButton;
			type = t;
		}

		@Override
		public void onClick(View view) {
			refresh();
		}

		@Override
		public void loadData() {
			JSONObject data = (JSONObject) button.getTag();
			String urlStr = null;
			// optInt returns 0 when the key is missing. A row without "unfollowed" is therefore
			// treated as followed, and clicking it sends a delete request.
			if (data.optInt("unfollowed") == 0) {
				urlStr = Constants.APIURL + "/casUserFavorite/deleteFavorite";
			} else {
				urlStr = Constants.APIURL + "/casUserFavorite/addFavorite";
			}

			Map<String, Object> values = new HashMap<String, Object>();
			values.put("type", type);
			// "content" identifies the favorited shop or goods item on the server.
			values.put("content", data.optString("content"));
			post(urlStr, values, 1);
		}

		@Override
		public void parseResult(int tag, JSONObject data) {
			// The same tag object is changed in place, so the next click sends the opposite
			// request. The row stays in the list after it is unfollowed.
			JSONObject item = (JSONObject) button.getTag();
			// After a delete, the flag becomes 1 and the label offers to favorite again. After an
			// add, the flag becomes 0 and the label offers to remove it.
			if (item.optInt("unfollowed") == 0) {
				try {
					item.put("unfollowed", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				button.setText("收藏");
				button.setTextColor(MyCollectionActivity.this.getResources().getColor(R.color.blue));
			} else {
				try {
					item.put("unfollowed", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				button.setText("取消收藏");
				button.setTextColor(MyCollectionActivity.this.getResources().getColor(R.color.prop_name));
			}
		}
	}
}
