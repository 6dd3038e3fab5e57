/*
 * Collects a text comment for each item of an order, plus three store ratings, and posts them
 * together. The order comes in as the JSON string extra "order". GoodsAdapter ties each row's
 * EditText to its item's JSON object and writes the text into it when focus leaves. The save click
 * first moves focus away so the last edit is stored, then reads every comment from those same
 * objects. refreshUI closes the screen once the post returns.
 */
package com.quabevio.me.order;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.Util;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends TitledActivity {
	ListView goodsList;

	RatingBar attitudeRatingBar;
	RatingBar logisticRatingBar;
	RatingBar consistencyRatingBar;
	
	/**
	 * Shared with GoodsAdapter: the adapter gets this order's own items array, so comments written
	 * by rows land in these objects.
	 */
	JSONObject order;
	
	@Override
	protected void initTitleBar() {
		titleText.setText("评论");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_comment);

		findViewById(R.id.save_button).setOnClickListener(this);

		goodsList = (ListView) findViewById(R.id.goods_list);

		attitudeRatingBar = (RatingBar) findViewById(R.id.attitude_rating_bar);
		consistencyRatingBar = (RatingBar) findViewById(R.id.consistency_rating_bar);
		logisticRatingBar = (RatingBar) findViewById(R.id.logistic_rating_bar);
		
		// If the extra is not valid JSON, order stays null and the list gets no adapter.
		try {
			order = new JSONObject(getIntent().getStringExtra("order"));
			goodsList.setAdapter(new GoodsAdapter(this, order
					.optJSONArray("items")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The footer is moved out of the activity layout into the list so it scrolls after the
		// goods; a view can have only one parent.
		View footerLayout = findViewById(R.id.footer_layout);
		getRootView().removeView(footerLayout);
		footerLayout
				.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
		goodsList.addFooterView(footerLayout);
	}

	@Override
	protected BaseObject createDataObject() {
		return new CommentObject(getTagName());
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		finish();
	}

	/**
	 * Always passes, so every save posts.
	 */
	boolean checkInput() {
		return true;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.save_button) {
			// moving focus away stores the comment being edited into its item
			findViewById(R.id.placeholder).requestFocus();

			if (checkInput()) {
				JSONArray items = order.optJSONArray("items");
				JSONArray ids = new JSONArray();
				JSONArray comments = new JSONArray();
				
				// Builds two parallel arrays in item order, so index i of ids matches index i of
				// comments; an item never edited contributes an empty string.
				for(int i = 0;i < items.length();i ++) {
					ids.put(items.optJSONObject(i).optString("contentId"));
					comments.put(items.optJSONObject(i).optString("comment"));
				}
				
				// The cast relies on createDataObject having built a CommentObject.
				CommentObject ret = (CommentObject) getDataObject();
				
				ret.orderId = order.optString("orderId");
				ret.storeId = order.optString("storeId");
				ret.goodsIds = ids;
				ret.comments = comments;
				// The float rating is cut to an int and sent as text, e.g. 3.5 stars becomes "3".
				ret.attitude = (int)attitudeRatingBar.getRating() + "";
				ret.logistic = (int)logisticRatingBar.getRating() + "";
				ret.consistency = (int)consistencyRatingBar.getRating() + "";
				
				ret.send();
			}
		}
	}

	/**
	 * Only carries the fields onClick fills; loadData is empty, so nothing is fetched when the
	 * screen opens and the request goes out only through send.
	 */
	static class CommentObject extends BaseObject {
		public String orderId;
		public String storeId;
		public JSONArray goodsIds;
		public JSONArray comments;
		public String attitude;
		public String logistic;
		public String consistency;
		
		public CommentObject(String tagName) {
			super(tagName);
		}

		public void loadData() {
		}

		public void send() {
			Map<String, Object> param = new HashMap<String, Object>();
			String URL = Constants.APIURL + "/comment/addComment";

			// The three ratings go out under the server's names: attitude as storeAttitude,
			// logistic as storeVelocity, consistency as storeDescribe.
			param.put("orderId", orderId);
			param.put("storeId", storeId);
			param.put("goodsIds", goodsIds);
			param.put("content", comments);
			param.put("storeAttitude", attitude);
			param.put("storeVelocity", logistic);
			param.put("storeDescribe", consistency);

			post(URL, param, 0);
		}
	}
	
	static class GoodsAdapter extends BMBaseAdapter {
		
		public GoodsAdapter(Context context, JSONArray items) {
			super(context, items, R.layout.item_comment_input);
		}

		@Override
		public void adaptData(View itemView, JSONObject item) {
			ImageView imageView = (ImageView) itemView
					.findViewById(R.id.image_view);
			EditText commentField = (EditText) itemView
					.findViewById(R.id.comment_field);

			// Always set, even when empty, so a recycled row does not keep text typed for another
			// item.
			commentField.setText(item.optString("comment"));
			Util.displayImage(Constants.ImageURL + item.optString("goodsImage"), imageView);
			// The listener reads the item from the tag, not from a captured variable, so a
			// recycled field writes to whichever item it shows now.
			commentField.setTag(item);
			commentField
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								JSONObject item = (JSONObject) v.getTag();
								try {
									// Writes into the shared JSON object, which is what the save
									// click later reads as "comment".
									item.put("comment", ((EditText) v)
											.getText().toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}
	}
}
