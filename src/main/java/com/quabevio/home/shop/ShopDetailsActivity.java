/*
 * Shows one store's detail page: its three service ratings, a cover image, a swipeable shop-image
 * banner, a promotion banner and up to ten featured-item slots. createDataObject builds a
 * ShopDetailsObject from the "id" intent extra, and when that data arrives refreshUI fills every
 * view and builds a LikeObject for the favorite button. Later refreshUI calls coming from that
 * LikeObject only relabel the button. Clicks lead to goods details, filtered sale lists, a
 * full-screen image viewer or the login screen. The banners start playing in onResumeBM and stop
 * in onDestroyBM.
 */
package com.quabevio.home.shop;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.common.user.LoginActivity;
import com.bm.common.user.UserInfo;
import com.bm.util.DensityUtils;
import com.bm.util.Util;
import com.quabevio.home.goods.GoodsDetailsActivity;
import com.syvato.bannerview.bannerview.BannerView;
import com.syvato.bannerview.bannerview.OnItemClickListener;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopDetailsActivity extends TitledActivity {

	RatingBar attitudeRatingBar;
	RatingBar consistencyRatingBar;
	RatingBar logisticRatingBar;
	ImageView shopImageView;
	BannerView shopImageBanner;
	LinearLayout adLayout;
	BannerView promotionBanner;
	LikeObject likeObject;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_shop_details);
		attitudeRatingBar = (RatingBar) findViewById(R.id.attitude_rating_bar);
		// The three rating bars are disabled so they only display the store's scores and cannot be
		// changed by touch.
		attitudeRatingBar.setEnabled(false);
		consistencyRatingBar = (RatingBar) findViewById(R.id.consistency_rating_bar);
		consistencyRatingBar.setEnabled(false);
		logisticRatingBar = (RatingBar) findViewById(R.id.logistic_rating_bar);
		logisticRatingBar.setEnabled(false);
		shopImageView = (ImageView) findViewById(R.id.shop_image_view);
		adLayout = (LinearLayout) findViewById(R.id.promotion_layout);
		shopImageBanner = (BannerView) findViewById(R.id.shop_image_banner);
		shopImageBanner.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onClicked(View v, int i) {
				Intent intent = new Intent(ShopDetailsActivity.this, ShopImageActivity.class);
				// The whole "showImg" array goes across as a JSON string, and ShopImageActivity
				// parses it again to build its own banner.
				intent.putExtra("images", getDataObject().getJSONArray("showImg").toString());
				startActivity(intent);
			}
		});
		int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
		// Keeps a 640:480 aspect ratio at full screen width, e.g. a 1080-pixel-wide screen gives a
		// banner 810 pixels high.
		shopImageBanner.getLayoutParams().height = 480 * screenwidth / 640;
		promotionBanner = (BannerView) findViewById(R.id.promotion_banner);
		promotionBanner.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onClicked(View v, int i) {
				// Banner index i is taken to match the i-th "promotion" entry, because refreshUI
				// builds the banner URL list in that same order.
				JSONArray data = getDataObject().getJSONArray("promotion");
				JSONObject jsonObject = data.optJSONObject(i);
				// Type 1 opens a single goods item by skuId, and every other type opens the sale
				// list in mode "1", filtered by promotionId.
				if (jsonObject.optInt("type") == 1) {
					Intent intent = new Intent(ShopDetailsActivity.this, GoodsDetailsActivity.class);
					intent.putExtra("goodsId", jsonObject.optString("skuId"));
					intent.putExtra("storeId", getIntent().getStringExtra("id"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(ShopDetailsActivity.this, OnSaleListActivity.class);
					intent.putExtra("storeId", getIntent().getStringExtra("id"));
					intent.putExtra("promotionId", jsonObject.optString("promotionId"));
					intent.putExtra("type", "1");
					startActivity(intent);
				}
			}
		});
		int itemWidth = screenwidth - DensityUtils.dp2px(10);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) promotionBanner.getLayoutParams();
		layoutParams.width = itemWidth;
		// The promotion banner spans the screen minus a 10dp margin and is half as tall as it is
		// wide, e.g. a 1080-pixel screen with dp2px(10) = 30 gives 1050 by 525.
		layoutParams.height = 300 * itemWidth / 600;
		promotionBanner.setLayoutParams(layoutParams);
		findViewById(R.id.view_all_button).setOnClickListener(this);
		findViewById(R.id.ad_layout1).setOnClickListener(this);
		findViewById(R.id.ad_layout2).setOnClickListener(this);
		findViewById(R.id.ad_layout3).setOnClickListener(this);
		findViewById(R.id.ad_layout4).setOnClickListener(this);
		findViewById(R.id.ad_layout5).setOnClickListener(this);
		findViewById(R.id.ad_layout6).setOnClickListener(this);
		findViewById(R.id.ad_layout7).setOnClickListener(this);
		findViewById(R.id.ad_layout8).setOnClickListener(this);
		findViewById(R.id.ad_layout9).setOnClickListener(this);
		findViewById(R.id.ad_layout10).setOnClickListener(this);
	}

	/**
	 * The four id arrays run in parallel: index i in each names the image, price, name and
	 * container of featured slot i+1.
	 */
	static int[] ImageViewIds = { R.id.image_view1, R.id.image_view2, R.id.image_view3, R.id.image_view4, R.id.image_view5, R.id.image_view6, R.id.image_view7,
			R.id.image_view8, R.id.image_view9, R.id.image_view10 };
	static int[] PriceIds = { R.id.price_text1, R.id.price_text2, R.id.price_text3, R.id.price_text4, R.id.price_text5, R.id.price_text6, R.id.price_text7,
			R.id.price_text8, R.id.price_text9, R.id.price_text10 };
	static int[] NameIds = { R.id.name_text1, R.id.name_text2, R.id.name_text3, R.id.name_text4, R.id.name_text5, R.id.name_text6, R.id.name_text7,
			R.id.name_text8, R.id.name_text9, R.id.name_text10 };
	static int[] LayoutIds = { R.id.ad_layout1, R.id.ad_layout2, R.id.ad_layout3, R.id.ad_layout4, R.id.ad_layout5, R.id.ad_layout6, R.id.ad_layout7,
			R.id.ad_layout8, R.id.ad_layout9, R.id.ad_layout10 };

	@Override
	protected BaseObject createDataObject() {
		return new ShopDetailsObject(getClass().getName(), getIntent().getStringExtra("id"));
	}

	@Override
	protected void onResumeBM() {
		shopImageBanner.bannerStartPlay();
		promotionBanner.bannerStartPlay();
	}

	@Override
	protected void onDestroyBM() {
		shopImageBanner.bannerStopPlay();
		promotionBanner.bannerStopPlay();
	}

	@Override
	public void refreshUI(BaseObject bo, int tag) {
		// A callback from likeObject means only the favorite state changed. Any other callback is
		// the store data, and it rebuilds the whole page.
		if (bo != likeObject) {
			// When the store is not yet a favorite, the LikeObject is built with true and the
			// button shows the add-favorite label. Otherwise it is built with false and the button
			// shows the remove label.
			if (getDataObject().getData().optInt("isFavorite") == 0) {
				rightButtonOpt.setText("收藏");
				likeObject = new LikeObject(getTagName(), bo.getString("storeId"), true, "4");
				likeObject.setListener(this);
			} else {
				rightButtonOpt.setText("取消收藏");
				likeObject = new LikeObject(getTagName(), bo.getString("storeId"), false, "4");
				likeObject.setListener(this);
			}
			attitudeRatingBar.setRating(bo.getData().optInt("storeAttitude"));
			consistencyRatingBar.setRating(bo.getData().optInt("storeDescribe"));
			logisticRatingBar.setRating(bo.getData().optInt("storeVelocity"));
			// Only the first "showImg" entry is used for the standalone image; with none, no image
			// is shown.
			JSONObject firstImage = bo.getJSONArray("showImg").optJSONObject(0);
			if (firstImage != null)
				Util.displayImage(Constants.ImageURL + firstImage.optString("showImgUrl"), shopImageView);
			// Measuring with 0 specs (UNSPECIFIED) fills in measured widths before the layout
			// pass, which loadAdLayout needs to size each slot's image.
			getRootView().measure(0, 0);
			int containerWidth = adLayout.getMeasuredWidth();
			int num = 3;
			int contentwidth = containerWidth - DensityUtils.dp2px(10) * (num + 1);
			int itemWidth = contentwidth / num;
			JSONArray data = getDataObject().getJSONArray("popularizes");
			int len;
			// Only ten slot views exist, so at most ten "popularizes" entries are shown. Slots
			// past the entry count get no tag, and onClick ignores them.
			if (data.length() > 10) {
				len = 10;
			} else {
				len = data.length();
			}
			for (int i = 0; i < len; i++) {
				loadAdLayout(i);
			}
			data = getDataObject().getJSONArray("showImg");
			ArrayList<String> urllist = new ArrayList<String>();
			for (int i = 0; i < data.length(); i++) {
				urllist.add(Constants.ImageURL + data.optJSONObject(i).optString("showImgUrl"));
			}
			shopImageBanner.setBannerList(urllist);
			urllist = new ArrayList<String>();
			data = getDataObject().getJSONArray("promotion");
			for (int i = 0; i < data.length(); i++) {
				urllist.add(Constants.ImageURL + data.optJSONObject(i).optString("promotionImgUrl"));
			}
			promotionBanner.setBannerList(urllist);
		} else {
			// The LikeObject holds the state after its request, so the label follows hasLiked
			// instead of the old isFavorite value.
			if (likeObject.hasLiked()) {
				rightButtonOpt.setText("取消收藏");
			} else {
				rightButtonOpt.setText("收藏");
			}
		}
	}

	/**
	 * Fills featured slot i from the i-th "popularizes" entry and stores that entry as the slot's
	 * tag for onClick. The caller must keep i below both 10 and the array length.
	 */
	void loadAdLayout(int i) {
		View layout = findViewById(LayoutIds[i]);
		int layoutWidth = layout.getMeasuredWidth();
		TextView nameText = (TextView) findViewById(NameIds[i]);
		ImageView imageView = (ImageView) findViewById(ImageViewIds[i]);
		TextView priceText = (TextView) findViewById(PriceIds[i]);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		// The image is made square, with its side set to the slot's measured width.
		layoutParams.width = layoutWidth;
		layoutParams.height = layoutWidth;
		JSONArray data = getDataObject().getJSONArray("popularizes");
		JSONObject jsonObject = data.optJSONObject(i);
		nameText.setText(jsonObject.optString("name"));
		if (jsonObject.optInt("type") == 1) {
			priceText.setText("￥" + jsonObject.optString("price"));
		} else {
			// INVISIBLE, not GONE, hides the price of entries that are not type 1 while keeping
			// the slot's height the same as priced slots.
			priceText.setVisibility(View.INVISIBLE);
		}
		Util.displayImage(Constants.ImageURL + jsonObject.optString("popularizeImgUrl"), imageView);
		layout.setTag(jsonObject);
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("店铺详情");
		rightButtonOpt.setOnClickListener(this);
	}

	/**
	 * Returns true when a user is logged in. Otherwise it opens LoginActivity and returns false,
	 * so the caller's action is skipped, not queued.
	 */
	boolean checkLogin() {
		boolean result;
		if (UserInfo.getInstance().getHasLoggedIn() == false) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_right_button:
			if (checkLogin() && likeObject != null) {
				// The favorite action runs only for a logged-in user, and only once the store data
				// has loaded and built likeObject.
				likeObject.refresh();
			}
			break;
		case R.id.shop_image_banner:
			break;
		case R.id.ad_layout1:
		case R.id.ad_layout2:
		case R.id.ad_layout3:
		case R.id.ad_layout4:
		case R.id.ad_layout5:
		case R.id.ad_layout6:
		case R.id.ad_layout7:
		case R.id.ad_layout8:
		case R.id.ad_layout9:
		case R.id.ad_layout10:
			// The tag is the JSON entry set by loadAdLayout, and it is null for slots that were
			// never filled.
			JSONObject jsonObject = (JSONObject) v.getTag();
			if (jsonObject != null) {
				if (jsonObject.optInt("type") == 1) {
					Intent intent = new Intent(this, GoodsDetailsActivity.class);
					intent.putExtra("goodsId", jsonObject.optString("skuId"));
					intent.putExtra("storeId", getIntent().getStringExtra("id"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, OnSaleListActivity.class);
					intent.putExtra("storeId", getIntent().getStringExtra("id"));
					// Non-goods slots open the sale list in mode "2", keyed by the entry's "id" as
					// popularizesId, unlike promotions, which use mode "1".
					intent.putExtra("popularizesId", jsonObject.optString("id"));
					intent.putExtra("type", "2");
					startActivity(intent);
				}
			}
			break;
		case R.id.view_all_button:
			Intent intent = new Intent(this, OnSaleListActivity.class);
			// The "view all" list (mode "3") takes storeId from the loaded store data, not from
			// the intent extra, so it depends on the data having arrived.
			intent.putExtra("storeId", getDataObject().getString("storeId"));
			intent.putExtra("type", "3");
			startActivity(intent);
			break;
		default:
			// Ids not handled here, such as the title bar's other buttons, fall through to the
			// base activity.
			super.onClick(v);
		}
	}
}
