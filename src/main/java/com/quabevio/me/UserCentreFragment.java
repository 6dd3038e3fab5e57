/*
 * Builds the user-centre menu, a list of six rows that each pair an icon from Images with a title
 * from Titles at the same index. A tap first calls checkLogin. If the user is logged in, the row
 * position picks which screen to open; otherwise only the login screen opens. The adapter, both
 * arrays and the click switch all rely on one shared order of positions 0 to 5.
 */
package com.quabevio.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.common.user.LoginActivity;
import com.bm.common.user.UserInfo;
import com.quabevio.me.address.AddressListActivity;
import com.quabevio.me.mycollection.MyCollectionActivity;
import com.quabevio.me.mycoupon.MyCouponActivity;
import com.quabevio.me.order.OrderListActivity;
import com.quabevio.me.settings.SettingsActivity;
import com.quabevio.me.userinfo.UserInfoActivity;

import evsavan.youmeng.R;

public class UserCentreFragment extends Fragment {

	/**
	 * Icons indexed by row position. This array must keep the same length and order as Titles,
	 * since getView reads both with one index.
	 */
	static int[] Images = new int[] {
		R.drawable.user_info,
		R.drawable.my_address,
		R.drawable.my_order,
		R.drawable.my_collection,
		R.drawable.my_coupon,
		R.drawable.settings
	};
	
	/**
	 * Row titles. Their count sets the number of rows through getCount, and position N here
	 * matches case N in the click switch.
	 */
	static String[] Titles = new String[] {
		"个人信息",
		"收货地址",
		"我的订单",
		"我的收藏",
		"我的优惠券",
		"设置"
	};
	
	ListView listView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, null);
		
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new UserCentreAdapter(getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A logged-out tap only opens LoginActivity and never opens the chosen screen
				// afterwards, so the user must tap the row again once logged in.
				if(checkLogin()) {
					Intent intent = null;
					switch(position) {
					case 0:
						intent = new Intent(getActivity(), UserInfoActivity.class);
						startActivity(intent);
						break;
					case 1:
						intent = new Intent(getActivity(), AddressListActivity.class);
						startActivity(intent);
						break;
					case 2:
						intent = new Intent(getActivity(), OrderListActivity.class);
						startActivity(intent);
						break;
					case 3:
						intent = new Intent(getActivity(), MyCollectionActivity.class);
						startActivity(intent);
						break;
					case 4:
						intent = new Intent(getActivity(), MyCouponActivity.class);
						startActivity(intent);
						break;
					case 5:
						intent = new Intent(getActivity(), SettingsActivity.class);
						startActivity(intent);
						break;
					}
				}
			}
			
		});
		
		return view;
	}
	
	/**
	 * Returns true when UserInfo reports a login. Otherwise it starts LoginActivity as a side
	 * effect and returns false.
	 */
	boolean checkLogin() {
		boolean isLoggedIn = true;
		
		if(!UserInfo.getInstance().getHasLoggedIn()) {
			isLoggedIn = false;
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
		
		return isLoggedIn;
	}

	static class UserCentreAdapter extends BaseAdapter {

		Context context;
		
		public UserCentreAdapter(Context context) {
			this.context = context;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The position
			// indexes both Images and Titles, so it must stay below their shared length of six.
			View view = LayoutInflater.from(context).inflate(R.layout.item_user_centre, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			TextView titleText = (TextView) view.findViewById(R.id.title_text);
			
			imageView.setImageResource(Images[position]);
			titleText.setText(Titles[position]);
			
			return view;
		}
		
	}
}
