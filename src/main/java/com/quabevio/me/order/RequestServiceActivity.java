/*
 * Menu screen that offers the after-sales actions for one order: filing a complaint, asking for a
 * return and refund, or viewing earlier results. It never parses the order JSON string it receives
 * in the "order" extra. It passes that string unchanged to whichever screen the user picks. The
 * two menu rows come from the static Titles array. A footer holding the view-results button is
 * moved from the layout into the list, so it follows the rows.
 */
package com.quabevio.me.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import evsavan.youmeng.R;

public class RequestServiceActivity	extends	Activity	{
	
	/**
	 * Array positions match the switch cases in the item click listener; adding or reordering a
	 * title needs the same change there.
	 */
	static String[] Titles = {"我要投诉", "我要退货退款"};
	
	public ViewGroup getRootView()	{
		// The content frame's first child is the root of the layout set in onCreate, which is the
		// parent the footer is removed from.
		return (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_service);
        
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText("申请售后");
        
        ListView listView = (ListView)findViewById(R.id.list_view);
        listView.setAdapter(new ServiceTypeAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// Only positions 0 and 1 start a screen; any other position, including the footer
				// row, matches no case and does nothing.
				switch(position)	{
				case 0:
					intent = new Intent(RequestServiceActivity.this, ComplainActivity.class); 
					intent.putExtra("order", getIntent().getStringExtra("order"));
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(RequestServiceActivity.this, RefundActivity.class);
					intent.putExtra("order", getIntent().getStringExtra("order"));
					startActivity(intent);
					break;
				}
			}
		});
        
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        View footerLayout = findViewById(R.id.footer_layout);
        footerLayout.findViewById(R.id.view_result_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RequestServiceActivity.this, ViewServiceResultActivity.class);
				intent.putExtra("order", getIntent().getStringExtra("order"));
				startActivity(intent);
			}
		});
        // Move the footer section into the list so it follows the service entries
        getRootView().removeView(footerLayout);
        // The footer must lose its old parent before addFooterView and needs AbsListView layout
        // params to sit inside the list.
        footerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.addFooterView(footerLayout);
	}
	
	static class ServiceTypeAdapter	extends	BaseAdapter	{
		Context context;
		public ServiceTypeAdapter(Context context)	{
			this.context = context;
		}

		@Override
		public int getCount() {
			return Titles.length;
		}

		@Override
		public Object getItem(int position) {
			// The click listener works from the position alone, so no item object or id is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call and its icon is hidden, leaving only the title
			// text.
			View v = LayoutInflater.from(context).inflate(R.layout.item_user_centre, null);
			ImageView imageView = (ImageView)v.findViewById(R.id.image_view);
			imageView.setVisibility(View.GONE);
			TextView titleText = (TextView)v.findViewById(R.id.title_text);
			titleText.setText(Titles[position]);
			return v;
		}
	}
}
