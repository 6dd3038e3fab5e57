/*
 * Shows the comments for one goods item in a list. createDataObject reads goodsId and storeId from
 * the launching intent and builds a CommentList. refreshUI then wraps that list's JSON array in a
 * CommentAdapter, which fills each row with the nickname, date, content and avatar.
 */
package com.quabevio.home.goods;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;
import com.bm.util.Util;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends TitledActivity {

	ListView commentList;
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_comment_list);
		commentList = (ListView) findViewById(R.id.comment_list);
	}

	@Override
	protected BaseObject createDataObject() {
		String storeId = getIntent().getStringExtra("storeId");
		String goodsId = getIntent().getStringExtra("goodsId");
		return new CommentList(this.getClass().getName(),goodsId,storeId);
	}

	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		CommentList list = (CommentList)dataObject;
		// A new adapter is built on every refresh, and it replaces the previous one rather than
		// updating it.
		commentList.setAdapter(new CommentAdapter(this,list.getList()));
	}

	@Override
	protected void initTitleBar() {
		titleText.setText("评论");
	}
	
	class CommentAdapter extends BMBaseAdapter {

		public CommentAdapter(Context context, JSONArray items) {
			super(context, items, R.layout.item_comment);
		}

		@Override
		public void adaptData(View itemView, JSONObject item) {
			TextView nameText = (TextView) itemView.findViewById(R.id.name_text);
			TextView timeText = (TextView) itemView.findViewById(R.id.time_text);
			TextView contentText = (TextView) itemView.findViewById(R.id.content_text);
			ImageView imageView = (ImageView)itemView.findViewById(R.id.avatar_image_view);
			nameText.setText(item.optString("nickname"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd",Locale.US);
			// ctime is read as epoch milliseconds in the device's default time zone. A missing
			// value gives 0, which prints as 1970.01.01 east of UTC and as 1969.12.31 west of it.
			long timeL = item.optLong("ctime");
			Date time = new Date(timeL);
			timeText.setText(format.format(time));
			contentText.setText(item.optString("content"));
			// The avatar field is a path that is appended to the image base URL before display.
			Util.displayImage(Constants.ImageURL + item.optString("avatar"), imageView);
		}

	}

}
