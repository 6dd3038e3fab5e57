/*
 * Shows a store's goods in a pull-to-refresh grid backed by an OnSaleList built from the intent
 * extras. Pulling down refreshes and pulling up loads more; refreshUI binds a new adapter on page
 * 1 and otherwise just notifies it. The sort buttons toggle the list's order codes, and the filter
 * screen's JSON result sets category, brand and price range; each change calls refresh. Tapping a
 * cell opens the goods details for its skuId.
 */
package com.quabevio.home.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseList;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.DensityUtils;
import com.bm.util.Util;
import com.bm.view.refresh.PullToRefreshBase;
import com.bm.view.refresh.PullToRefreshGridView;
import com.quabevio.home.goods.GoodsDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 * 
 */
public class OnSaleListActivity extends TitledActivity {

    PullToRefreshGridView goodsList;
	GoodsAdapter adapter;

	@Override
	protected BaseObject createDataObject() {
		String type = getIntent().getStringExtra("type");
		// Extras that are absent stay null, so OnSaleList leaves those filters out of the request.
		OnSaleList object = new OnSaleList(getClass().getName(), type);
		object.storeId = getIntent().getStringExtra("storeId");
		object.popularizesId = getIntent().getStringExtra("popularizesId");
		object.promotionId = getIntent().getStringExtra("promotionId");
		return object;
	}

	@Override
	public void refreshUI(BaseObject object, int method) {
		BaseList list = (BaseList) object;
		// Page 1 means a fresh load, so a new adapter is bound to the list's array; later pages
		// assume that adapter already exists and only notify it.
		if (list.getCurrentPage() == 1) {
			goodsList.onRefreshComplete();
			adapter = new GoodsAdapter(this, list.getList());
			goodsList.setAdapter(adapter);
		} else {
			goodsList.onRefreshComplete();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_on_sale_list);
		findViewById(R.id.sale_quantity_button).setOnClickListener(this);
		findViewById(R.id.price_button).setOnClickListener(this);
		goodsList = (PullToRefreshGridView) findViewById(R.id.goods_list);
		goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Expects the cell's tag to hold its goods JSONObject; the store id is passed on
				// from this screen's own intent.
				JSONObject object = (JSONObject) view.getTag();
				Intent intent = new Intent(OnSaleListActivity.this,GoodsDetailsActivity.class);
				intent.putExtra("storeId", getIntent().getStringExtra("storeId"));
				intent.putExtra("goodsId", object.optString("skuId"));
				startActivity(intent);
			}

		});
		goodsList.setMode(PullToRefreshBase.Mode.BOTH);
		goodsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				OnSaleList object = (OnSaleList) getDataObject();
				object.refresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				OnSaleList object = (OnSaleList) getDataObject();
				object.loadMore();
			}
		});
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("商品列表");
		rightButtonOpt.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result from SearchCriteriaActivity; an unparsable result string is only printed and the
		// list is not reloaded.
		if (resultCode == RESULT_OK) {
			try {
				JSONObject info = new JSONObject(
						data.getStringExtra("result"));
				OnSaleList list = (OnSaleList) getDataObject();
				JSONObject category = info.optJSONObject("type");
				// Category and brand change only when present, so an earlier choice stays; prices
				// are always overwritten, with "" when absent, which OnSaleList still sends.
				if (null != category)
					list.categoryId = category.optString("id");
				JSONObject brand = info.optJSONObject("brand");
				if (null != brand)
					list.brandId = brand.optString("id");
				list.priceStart = info.optString("price_low");
				list.priceEnd = info.optString("price_high");
				list.refresh();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// onActivityResult checks only RESULT_OK, not this request code 0.
		case R.id.text_right_button: {
			Intent intent = new Intent(this, SearchCriteriaActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.sale_quantity_button: {
			OnSaleList object = (OnSaleList) getDataObject();
			TextView textView = (TextView)findViewById(R.id.sale_quantitiy_text);
			// Toggles between "1" and "2"; from the default "1" the first tap sets "2" and shows
			// an up arrow. setBounds is needed because setCompoundDrawables draws nothing without
			// bounds.
			if (object.orderBySales.equals("1")) {
				object.orderBySales = "2";
				Drawable img_on = getResources().getDrawable(R.drawable.arrow_up_white);
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				textView.setCompoundDrawables(null, null, img_on, null);
			} else {
				object.orderBySales = "1";
				Drawable img_on = getResources().getDrawable(R.drawable.arrow_down_white);
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				textView.setCompoundDrawables(null, null, img_on, null);
			}	
			object.refresh();
			break;
		}
		case R.id.price_button: {
			OnSaleList object = (OnSaleList) getDataObject();
			TextView textView = (TextView)findViewById(R.id.price_text);
			// Price starts at "2", so the first tap sets "1" with a down arrow; either way refresh
			// reloads the list with the new order.
			if (object.orderByPrice.equals("1")){
				object.orderByPrice = "2";
				Drawable img_on = getResources().getDrawable(R.drawable.arrow_up_blue);
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				textView.setCompoundDrawables(null, null, img_on, null);
			}else {
				object.orderByPrice = "1";
				Drawable img_on = getResources().getDrawable(R.drawable.arrow_down_blue);
				img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
				textView.setCompoundDrawables(null, null, img_on, null);
			}
			object.refresh();
			break;
		}
		}
		// Every click, including the ones handled above, also reaches the base class.
		super.onClick(v);
	}

	class GoodsAdapter extends BMBaseAdapter {
		public GoodsAdapter(Context context, JSONArray items) {
			super(context, items, R.layout.item_goods);
		}

		@Override
		public void adaptData(View view, JSONObject object) {
			TextView nameText = (TextView) view.findViewById(R.id.name_text);
			TextView priceText = (TextView) view.findViewById(R.id.price_text);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.image_view);
			// Square image of half the screen less twice DensityUtils.dp2px(10): if that returns
			// 30 on a 1080px screen, (1080 - 60) / 2 = 510px per side. The cast requires
			// image_view to sit in a RelativeLayout.
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int width = (screenWidth - DensityUtils.dp2px(10) * 2) / 2;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width = width;
			params.height = width;
			imageView.setLayoutParams(params);
			nameText.setText(object.optString("name"));
			priceText.setText("￥" + object.optString("price"));
			Util.displayImage(Constants.ImageURL + object.optString("image"),
					imageView);
		}
	}
 }
