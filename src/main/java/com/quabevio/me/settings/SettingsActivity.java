/*
 * Lists four settings entries and routes taps on them: a static adapter builds each row from the
 * parallel Images and Titles arrays, and the item click handler maps the row position to the
 * feedback, about or disclaimer screens or to logout. The data object is the shared UserInfo
 * instance, and refreshUI closes the screen when it receives the Logout tag.
 */
package com.quabevio.me.settings;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BaseActivity;
import com.bm.base.BaseObject;
import com.bm.common.user.UserInfo;

import evsavan.youmeng.R;

public class SettingsActivity extends BaseActivity {

	/**
	 * Must keep the same order and at least the same length as Titles, since getView indexes both
	 * with one position and getCount uses only Titles.
	 */
	static int[] Images = {R.drawable.feed_back, R.drawable.about,
						   R.drawable.disclaimer, R.drawable.logout};
	static String Titles[] = {"反馈意见", "关于软件", "免责声明", "注销"};
	
	
	@Override
	protected void initView() {
		setContentView(R.layout.activity_settings);
		((TextView)findViewById(R.id.title_text)).setText("设置");
		findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		ListView listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(new SettingsAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions follow the Titles order; a position with no case does nothing.
				switch (pos) {
				case 0:
					Intent it0 = new Intent(SettingsActivity.this, FeedBackActivity.class);
					startActivity(it0);
					break;
				case 1:
					Intent it = new Intent(SettingsActivity.this, AboutActivity.class);
					startActivity(it);
					break;
				case 2:
					Intent it2 = new Intent(SettingsActivity.this, DisclaimerActivity.class);
					startActivity(it2);
					break;
				case 3:
					// Logout does not finish the activity here; the screen closes in refreshUI
					// when the Logout tag arrives.
					logout();
					break;
				}
			}
		});
		
	}

	void logout(){
		UserInfo.getInstance().logout();
	}
	@Override
	protected BaseObject createDataObject() {
		return UserInfo.getInstance();
	}
	
	@Override
	public void refreshUI(BaseObject dataObject, int tag) {
		if (tag == UserInfo.Logout) {
			finish();
		}
	}
	
	static class SettingsAdapter extends BaseAdapter {
		Context context;
		public SettingsAdapter(Context c) {
			context = c;
		}
		@Override
		public int getCount() {
			return Titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so convertView is not reused; inflating with a
			// null parent drops the root's layout params.
			View v = LayoutInflater.from(context).inflate(R.layout.item_user_centre, null);
			ImageView iv = (ImageView)v.findViewById(R.id.image_view);
			TextView tv = (TextView)v.findViewById(R.id.title_text);
			iv.setImageResource(Images[pos]);
			tv.setText(Titles[pos]);
			return v;
		}
		
	}
}
