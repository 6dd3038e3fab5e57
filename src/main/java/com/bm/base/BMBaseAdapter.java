/*
 * Backs a list or grid with a JSONArray held by reference, so getCount reads its current length on
 * each call. For each row, getView reuses or inflates the row layout, tags the row with its item
 * and passes both to the subclass's adaptData to fill in.
 */
package com.bm.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter over a JSONArray: one row of layoutId per item, the row's tag is its item.
 */
public abstract class BMBaseAdapter extends BaseAdapter {

	protected Context context;
	protected JSONArray items;
	private int layoutId;

	public BMBaseAdapter(Context context, JSONArray items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// A null array shows as an empty list instead of failing.
		return items == null ? 0 : items.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return items.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous item's contents, so adaptData must set every
		// field it shows.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
		JSONObject item = getItem(position);
		view.setTag(item);
		adaptData(view, item);
		return view;
	}

	public abstract void adaptData(View view, JSONObject item);

}
