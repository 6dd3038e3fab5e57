/*
 * Shows one goods item: a banner sized to the screen, product fields, property value chips, the
 * latest comment and a like toggle, with a second tab listing detail images. createDataObject
 * builds a GoodsDetailsObject from the intent's goodsId and storeId and also starts loading the
 * store details. refreshUI fills the views when it is called with tag 1. A tap on a property chip
 * writes into the data object's selectedParams and calls getSkuByParameter. The buy button posts
 * an add-to-cart request and bumps the cart badge, and the like button is its own request object
 * that flips isFavorite on the goods JSON held in its view tag.
 */
package com.quabevio.home.goods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.Util;
import com.quabevio.home.shop.ShopDetailsObject;
import com.syvato.bannerview.bannerview.BannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import evsavan.youmeng.Constants;
import evsavan.youmeng.MainActivity;
import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailsActivity extends TitledActivity {

	/**
	 * These are parallel arrays: position i pairs a tab button with its indicator. initView stores
	 * i as the button's tag, and onClick passes that tag to resetButtons as the selected index.
	 */
	static int [] ButtonIds = {R.id.goods_button,	R.id.details_button};
	static int [] IndicatorIds = {R.id.goods_indicator_image,	R.id.details_indicator_image};
	
	ArrayList<TextView> buttons = new ArrayList<TextView>();
	ArrayList<ImageView> indicators = new ArrayList<ImageView>();
	
	ImageView likeButton;
	
	TextView commentCountText,nameText,numberText,depotText,brandText,weightText,saleTimeText,soldCountText,priceText,
	cartItemCountText,userNameText,timeText,commentText;
	
	ImageView userImageView;
	
	ListView detailList;
	
	BannerView goodsImageBanner;
	
	ShopDetailsObject shopObject;
	
	LinearLayout parameterLayout;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_goods_details);
		detailList = (ListView) findViewById(R.id.details_list);
		numberText = (TextView) findViewById(R.id.number_text);
		depotText = (TextView) findViewById(R.id.depot_text);
		brandText = (TextView) findViewById(R.id.brand_text);
		weightText = (TextView) findViewById(R.id.weight_text);
		saleTimeText = (TextView) findViewById(R.id.sale_time_text);
		soldCountText = (TextView) findViewById(R.id.sold_count_text);
		nameText = (TextView) findViewById(R.id.name_text);
		priceText = (TextView) findViewById(R.id.price_text);
		cartItemCountText = (TextView) findViewById(R.id.cart_items_count_text);
		commentCountText = (TextView) findViewById(R.id.comment_count_text);
		userNameText = (TextView) findViewById(R.id.user_name_text);
		timeText = (TextView) findViewById(R.id.time_text);
		commentText = (TextView) findViewById(R.id.content_text);
		userImageView = (ImageView) findViewById(R.id.user_image_view);
		parameterLayout = (LinearLayout) findViewById(R.id.prop_layout);
		goodsImageBanner = (BannerView) findViewById(R.id.goods_image_banner);
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)goodsImageBanner.getLayoutParams();
		layoutParams.width = screenWidth;
		// The banner keeps a 640:480 shape. For example, a 1080-pixel-wide screen gives a height
		// of 1080*480/640 = 810.
		layoutParams.height = screenWidth * 480 / 640;
		goodsImageBanner.setLayoutParams(layoutParams);
		for (int i = 0; i < ButtonIds.length; i++) {
			buttons.add((TextView)findViewById(ButtonIds[i]));
			buttons.get(i).setTag(i);
			buttons.get(i).setOnClickListener(this);
			indicators.add((ImageView) findViewById(IndicatorIds[i]));
		}
		findViewById(R.id.add_to_cart_button).setOnClickListener(this);
		likeButton = (ImageView)findViewById(R.id.like_button);
		// The like button's listener is a LikeObject, so its clicks start a favorite request
		// directly and never reach this activity's onClick.
		likeButton.setOnClickListener(new LikeObject(this.getTagName(),likeButton));
		findViewById(R.id.buy_button).setOnClickListener(this);
		findViewById(R.id.all_comments_button).setOnClickListener(this);
		findViewById(R.id.text_right_button).setOnClickListener(this);
	}

	@Override
	protected BaseObject createDataObject() {
		GoodsDetailsObject ret = new GoodsDetailsObject(this.getClass().getName());
		ret.goodsId = this.getIntent().getStringExtra("goodsId");
		ret.storeId = this.getIntent().getStringExtra("storeId");
		// The store details load through their own ShopDetailsObject; getCartString reads them
		// later.
		shopObject = new ShopDetailsObject(this.getTagName(),this.getIntent().getStringExtra("storeId"));
		shopObject.refresh();
		return ret;
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		// Only tag 1 updates the views; any other tag leaves the screen unchanged.
		if(tag == 1){
			numberText.setText(dataObject.getString("sku"));
			nameText.setText(dataObject.getString("name"));
			depotText.setText(dataObject.getString("stock"));
			brandText.setText(dataObject.getString("brand"));
			weightText.setText(dataObject.getString("weight"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd",Locale.US);
			Date saleTime = new Date(dataObject.getData().optLong("onSaleTime"));
			saleTimeText.setText(format.format(saleTime));
			soldCountText.setText(dataObject.getString("dealNum"));
			priceText.setText("￥" + dataObject.getString("price"));
			GoodsDetailsObject obj = (GoodsDetailsObject) dataObject;
			int count = obj.getCartItemCounts();
			// With zero items the badge is hidden rather than showing 0.
			if(count == 0){
				cartItemCountText.setVisibility(View.INVISIBLE);
			}else{
				cartItemCountText.setVisibility(View.VISIBLE);
				cartItemCountText.setText(String.format("%d", count));
			}
			detailList.setAdapter(new DetailsAdapter(this, dataObject.getJSONArray("showImages")));
			ArrayList<String> images = new ArrayList<String>();
			JSONArray jsonImages = dataObject.getJSONArray("images");
			for(int i = 0 ; i < jsonImages.length(); i ++){
				// Each stored image path gets the image base URL prefix so the banner receives
				// full URLs.
				images.add(Constants.ImageURL + jsonImages.optString(i));
			}
			goodsImageBanner.setBannerList(images);
			loadParameterLayout();
			commentCountText.setText("商品评论(" + dataObject.getString("commentNum") + ")");
			JSONObject comment = dataObject.getJSONObject("comment");
			// A missing comment object shows placeholder text. So does a comment whose userid is
			// absent or equals the literal string "null". In both cases the avatar view is left
			// unchanged.
			if(comment == null){
				userNameText.setText("-/-");
				commentText.setText("-/-");
				timeText.setText("----.--.--");
			}else{
				if(!comment.has("userid") || comment.optString("userid").equals("null")){
					userNameText.setText("-/-");
					commentText.setText("-/-");
					timeText.setText("----.--.--");
				}else{
					userNameText.setText(comment.optString("nickname"));
					Util.displayImage(Constants.ImageURL + comment.optString("avatar"), userImageView);
					commentText.setText(comment.optString("content"));
					Date date = new Date(comment.optLong("ctime"));
					timeText.setText(format.format(date));
				}
			}
			// Only an isFavorite value of 1 shows the liked icon; any other or missing value shows
			// the unliked one.
			if(dataObject.getData().optInt("isFavorite") == 1){
				likeButton.setImageResource(R.drawable.liked);
			}else{
				likeButton.setImageResource(R.drawable.like);
			}
			JSONObject data = dataObject.getData();
			// The goods JSON is stored in the like button's tag. LikeObject reads and flips
			// isFavorite on this same object, which keeps the icon and the flag in step.
			likeButton.setTag(data);
		}
	}

	/**
	 * Rebuilds the property selector: one row per property and one text chip per value. It
	 * highlights the value whose propertyValueId equals the entry in selectedParams for that
	 * property's id.
	 */
	void loadParameterLayout(){
		// Clearing first stops repeated refreshes from stacking duplicate rows.
		parameterLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		JSONArray parameters = this.getDataObject().getJSONArray("propertys");
		final GoodsDetailsObject data = (GoodsDetailsObject)this.getDataObject();
		for(int i = 0 ; i < parameters.length(); i ++){
			JSONObject parameter = parameters.optJSONObject(i);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.item_parameter, null);
			LinearLayout valueLayout = (LinearLayout) layout.findViewById(R.id.value_layout);
			TextView nameText = (TextView) layout.findViewById(R.id.name_text);
			nameText.setText(parameter.optString("propertyName") + ":");
			JSONArray values = parameter.optJSONArray("propertyValues");
			for(int j = 0; j < values.length(); j ++ ){
				JSONObject value = values.optJSONObject(j);
				try {
					// Each value records its property's id as parentId. The click handler sees
					// only the value, through the view tag, and uses parentId to know which
					// property to update.
					value.put("parentId", parameter.optString("propertyId"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				TextView valueText = new TextView(this);
				valueText.setText(value.optString("propertyValueName"));
				// selectedParams maps a propertyId to the chosen propertyValueId. When there is no
				// entry, get returns null, equals fails for every value, and no chip is
				// highlighted.
				String defValue = data.selectedParams.get(parameter.optString("propertyId"));
				if(value.optString("propertyValueId").equals(defValue)){
					valueText.setBackgroundResource(R.drawable.background_parameter_selected);
					valueText.setTextColor(getResources().getColor(R.color.white));
				}else{
					valueText.setBackgroundResource(R.drawable.background_parameter_unselected);
					valueText.setTextColor(getResources().getColor(R.color.coupon_text));
				}
				valueText.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						GoodsDetailsObject data = (GoodsDetailsObject)GoodsDetailsActivity.this.getDataObject();
						JSONObject value = (JSONObject) view.getTag();
						String parentId = value.optString("parentId");
						String valueId = value.optString("propertyValueId");
						// The map is written only when the choice changes. getSkuByParameter still
						// runs on every tap, including a tap on the chip that is already selected.
						if(!valueId.equals(data.selectedParams.get(parentId))){
							data.selectedParams.put(parentId, valueId);
						}
						data.getSkuByParameter();
					}
					
				});
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					      LinearLayout.LayoutParams.WRAP_CONTENT,
					      LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 20;
				// The tag must be the value JSON, because the click listener casts view.getTag
				// back to a JSONObject.
				valueText.setTag(value);
				valueLayout.addView(valueText,params);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				      LinearLayout.LayoutParams.WRAP_CONTENT,
				      LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 20;
			parameterLayout.addView(layout,params);
		}
	}
	
	/**
	 * Lists the detail images from showImages, one row per entry. adaptData is empty because
	 * getView fills each row itself.
	 */
	class DetailsAdapter extends BMBaseAdapter{

		public DetailsAdapter(Context context, JSONArray items) {
			super(context, items, R.layout.item_goods_details);
		}

		@Override
		public void adaptData(View itemView, JSONObject item) {
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);
			final ImageView imageView = (ImageView)ret.findViewById(R.id.image_view);
			// Here items holds plain image path strings rather than objects, so optString reads
			// them by position.
			String image = this.items.optString(position);
			Util.displayImage(Constants.ImageURL + image, imageView);
	        DisplayImageOptions options = Util.getListViewDisplayImageOptions();
	        ImageLoader.getInstance().displayImage(Constants.ImageURL + image, imageView,options,new ImageLoadingListener() {
  			
  			@Override
  			public void onLoadingStarted(String imageUri, View view) {
  			}
  			
  			@Override
  			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
  			
  			@Override
  			public void onLoadingComplete(String imageUri, View view, Bitmap image) {
  				int imageWidth = image.getWidth();// 获取图片的宽
  	            int imageHeight = image.getHeight();// 获取图片的高
  	            int screenWidth = GoodsDetailsActivity.this.getWindowManager().getDefaultDisplay().getWidth();
  	            // Scales the image to screen width while keeping its shape. For example, a
  	            // 750x1500 image on a 1080-pixel screen gets a height of 1080*1500/750 = 2160.
  	            int height = screenWidth * imageHeight / imageWidth;
  	          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
	           layoutParams.width = screenWidth;
	           layoutParams.height = height;
	           imageView.setLayoutParams(layoutParams);
  			}
  			
  			@Override
  			public void onLoadingCancelled(String imageUri, View view) {
  			}
  		});
			return ret;
		}
		
	}
	
	/**
	 * Highlights the selected tab and hides the indicators of the others. Index 1 shows the detail
	 * image list; any other index hides it.
	 */
	void resetButtons(int selected){
		for(int i = 0 ; i < buttons.size(); i ++){
			if(i == selected){
				buttons.get(i).setTextColor(getResources().getColor(R.color.white));
				indicators.get(i).setVisibility(View.VISIBLE);
			}else{
				buttons.get(i).setTextColor(getResources().getColor(R.color.blue));
				indicators.get(i).setVisibility(View.INVISIBLE);
			}
		}
		if(selected == 1){
			detailList.setVisibility(View.VISIBLE);
		}else{
			detailList.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.text_right_button : {
			JSONArray jsonImages = this.getDataObject().getJSONArray("images");
			String skuId = this.getDataObject().getString("skuId");
			String storeId = this.getIntent().getStringExtra("storeId");
			String shareUrl = "http://app.example:8010/web/goods_detail.html?skuId="+ skuId +"&storeId="+ storeId;
			// The share sheet offers these four targets. It shares the goods name, a fixed title,
			// a link built from skuId and storeId, and the first banner image.
			SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                    SHARE_MEDIA.WEIXIN,
                    SHARE_MEDIA.WEIXIN_CIRCLE,
                    SHARE_MEDIA.QZONE,
                    SHARE_MEDIA.SINA
            };
			new ShareAction(this).setDisplayList(displaylist)
			.withText( this.getDataObject().getString("name"))
			.withTitle("优家宝贝 专业正品母婴品牌")
			.withTargetUrl(shareUrl)
			.withMedia(new UMImage(this, Constants.ImageURL + jsonImages.optString(0)))
			.open();
			break;
		}
		case R.id.goods_button:
		case R.id.details_button:
			resetButtons((Integer)view.getTag());
			break;
		case R.id.add_to_cart_button:
			Intent intent = new Intent(this,MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task and closes
			// the screens above it. The intent, with index 1, is delivered to that instance
			// instead of creating a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("index", 1);
			this.startActivity(intent);
			break;
		case R.id.buy_button: {
			String storeId = this.getIntent().getStringExtra("storeId");
			GoodsDetailsObject goods = (GoodsDetailsObject)this.getDataObject();
			// Adds one unit, passing goodsId as the skuId parameter; the store id comes from the
			// launching intent.
			new AddToCartObject(this.getTagName(),goods.goodsId,storeId).refresh();
			break;
		}
		case R.id.all_comments_button:
			Intent list = new Intent(this,CommentListActivity.class);
			list.putExtra("goodsId", this.getDataObject().getString("goodsId"));
			list.putExtra("storeId", this.getIntent().getStringExtra("storeId"));
			this.startActivity(list);
			break;
			default:
				// Ids not handled here fall through to the base class's click handling.
				super.onClick(view);
				break;
		}
	}
	
	@Override
	protected void initTitleBar() {
		// Routes the title bar's right button to this activity's onClick.
		rightButtonOpt.setOnClickListener(this);
	}
	
	/**
	 * Posts a quantity of 1 for the given item and store. On success it shows a toast and raises
	 * the cart badge by one; on error it shows the response's msg field.
	 */
	class AddToCartObject extends BaseObject{

		String goodsId;	String storeId;
		
		public AddToCartObject(String tag,String goodsId,String storeId) {
			super(tag);
			this.goodsId = goodsId;
			this.storeId = storeId;
		}

		@Override
		public void loadData() {
			Map<String, Object> map = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/btsCart/addToCart";
			map.put("storeId", this.storeId);
			map.put("skuId", this.goodsId);
			map.put("quantity","1");
			post(URL, map, 1);
		}

		@Override
		public void parseResult(int what, JSONObject response) {
			Toast.makeText(GoodsDetailsActivity.this, "己加入购物车", Toast.LENGTH_LONG).show();
			// The count is read back from the badge text itself, so that text must be a decimal
			// number. For example, "3" becomes "4".
			int count = Integer.parseInt(cartItemCountText.getText().toString());
			count ++;
			cartItemCountText.setText(String.format("%d", count));
			cartItemCountText.setVisibility(View.VISIBLE);
		}

		@Override
		public void error(int what, JSONObject response) {
			Toast.makeText(GoodsDetailsActivity.this, response.optString("msg"), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Builds a JSON array holding one store, with this item at quantity 1 and store fields taken
	 * from shopObject. If a JSONException occurs, filling stops but the partly filled store object
	 * is still returned inside the array.
	 */
	String getCartString(){
		JSONObject item = new JSONObject();
		JSONObject shop = new JSONObject();
		try{
			shop.put("storeName", shopObject.getString("storeName"));
			shop.put("storeId", shopObject.getString("storeId"));
			shop.put("showImgUrl", shopObject.getJSONArray("showImg").getJSONObject(0).getString("showImgUrl"));
			shop.put("deliveryTimes", "30");
			shop.put("cost", shopObject.getString("cost"));
			
			item.put("skuId", this.getDataObject().getString("skuId"));
			item.put("name", this.getDataObject().getString("name"));
			JSONArray images = this.getDataObject().getJSONArray("images");
			// When there are no images, a default image under the API URL is used. Otherwise the
			// first raw path is used without the image base prefix.
			if(images.length() > 0){
				item.put("image", images.getString(0));
			}else{
				item.put("image", Constants.APIURL + "/image/default.png");
			}
			
			item.put("price", this.getDataObject().getString("price"));
			item.put("quantity", "1");
			JSONArray items = new JSONArray();
			items.put(item);
			shop.put("carts", items);
		}catch(JSONException e){
			e.printStackTrace();
		}
		JSONArray shops = new JSONArray();
		shops.put(shop);
		return shops.toString();
	}
	
	/**
	 * Acts as both the click listener and the request object, so each click calls refresh on this
	 * same instance. Being static, it reaches the activity's state only through the image view and
	 * its tag.
	 */
	static class LikeObject extends BaseObject implements View.OnClickListener {

		ImageView imageView;

		public LikeObject(String tag,ImageView imageView) {
			super(tag);
			this.imageView = imageView;
		}

		@Override
		public void loadData() {
			// The tag is set only in refreshUI, so a click before the goods data arrives does
			// nothing.
			JSONObject details = (JSONObject)this.imageView.getTag();
			if(details == null)
				return;
			Map<String, Object> map = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/casUserFavorite/addFavorite";
			// An item already marked as a favorite uses the delete endpoint; any other item uses
			// the add endpoint. Both send type 1 with the item's storeGoodsId as content.
			if(details.optInt("isFavorite") == 1){
				URL = Constants.APIURL + "/casUserFavorite/deleteFavorite";
			}
			map.put("type", "1");
			map.put("content", details.optString("storeGoodsId"));
			post(URL, map, 1);
		}

		@Override
		public void parseResult(int what, JSONObject response) {
			// On success the icon and the shared isFavorite flag flip together, so the next click
			// picks the opposite endpoint.
			JSONObject details = (JSONObject)this.imageView.getTag();
			if(details.optInt("isFavorite") == 1){
				this.imageView.setImageResource(R.drawable.like);
				try {
					details.put("isFavorite",0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				this.imageView.setImageResource(R.drawable.liked);
				try {
					details.put("isFavorite",1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onClick(View view) {
			this.refresh();
		}
	}
}
