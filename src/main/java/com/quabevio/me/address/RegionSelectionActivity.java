/*
 * One step in a chain of region pickers, where each instance lists the children of its "parentid"
 * extra at a "level" of 0, 1 or 2. A pick at level 0 or 1 adds the region to the carried selection
 * under "provence" or "city" and starts the next level as a new instance. A pick at level 2 adds
 * "district" and calls endAll, which gives every open picker the same result and finishes them
 * all. The instance that was started for result therefore hands the full selection back to its
 * caller.
 */
package com.quabevio.me.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelectionActivity extends TitledActivity {

	/**
	 * Shared by every open picker in the chain.
	 */
	static List<Activity> activityStack = new ArrayList<Activity>();
	
	public static void endAll(Intent result) {
		// Every picker gets the result, so the one the caller started for result returns it,
		// whatever its level.
		for(Activity a:activityStack) {
			if(result != null)
				a.setResult(Activity.RESULT_OK, result);
			a.finish();
		}
		activityStack.clear();
	}
	
	@Override
	public void onCreateBM(Bundle savedInstanceState) {
		super.onCreateBM(savedInstanceState);
		// Added on creation; removed by endAll, or on destroy for screens closed with Back.
		activityStack.add(this);
	}

	@Override
	protected void onDestroyBM() {
		super.onDestroyBM();
		activityStack.remove(this);
	}
	
	@Override
	protected void initView() {
		setContentView(R.layout.acitivity_region_selection);
		regionText = (TextView)findViewById(R.id.region_text);
		String selectedstr = getIntent().getStringExtra("selected");
		JSONObject selected = null;
		try {
			selected = new JSONObject(selectedstr);
			selectedRegions = selected;
			// Shows the choices already made above this level: the province at level 1, and the
			// province and city at level 2.
			if(getIntent().getIntExtra("level", 0) == 1)
				regionText.setText(selected.getJSONObject("provence").optString("regionName"));
			else if(getIntent().getIntExtra("level", 0) == 2)
				regionText.setText(selected.getJSONObject("provence").optString("regionName") + " " + selected.getJSONObject("city").optString("regionName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		regionList = (ListView)findViewById(R.id.region_list);
		regionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row carries its region JSON as the view tag.
				JSONObject selected = (JSONObject)view.getTag();
				if(getIntent().getIntExtra("level", 0) == 2) {
					Intent intent = new Intent();
					try {
						selectedRegions.put("district", selected);
						intent.putExtra("selected", selectedRegions.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setResult(RESULT_OK, intent);
					endAll(intent);
				} else {
					int level = getIntent().getIntExtra("level", 0);
					Intent intent = new Intent(RegionSelectionActivity.this, RegionSelectionActivity.class);
					String levelStr = null;
					if(level == 0) {
						levelStr = "provence";
					} else {
						levelStr = "city";
					}
					
					try {
						selectedRegions.put(levelStr, selected);
						intent.putExtra("selected", selectedRegions.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					intent.putExtra("parentid", selected.optString("regionId"));
					// For example, a pick at level 0 opens level 1 with the chosen province's
					// regionId as the parent.
					intent.putExtra("level", getIntent().getIntExtra("level", 0) + 1);
					startActivity(intent);
				}
			}
			
		});
	}

	@Override
	protected BaseObject createDataObject() {
		
		String parentid = getIntent().getStringExtra("parentid");
		
		// When there is no parentid extra, as at level 0, a fixed top-level parent id is used.
		if(parentid == null)
			parentid = "3743";
		
		return new RegionList(getClass().getName(), parentid);
	}

	@Override
	public void refreshUI(BaseObject sender, int type) {
		// Rebuilds the list from the "regions" array in the RegionList reply.
		regionList.setAdapter(new RegionAdapter(this, getDataObject().getJSONArray("regions"), R.layout.item_city_name));
	}
	
	ListView regionList;
	TextView regionText;

	@Override
	protected void initTitleBar() {
		if(getIntent().getIntExtra("level", 0) == 0)
			titleText.setText("选择省");
		else if(getIntent().getIntExtra("level", 0) == 1)
			titleText.setText("选择市");
		else
			titleText.setText("选择区");
	}
	
	JSONObject selectedRegions;

	static class RegionAdapter extends BMBaseAdapter {

		public RegionAdapter(Context context, JSONArray items, int itemLayout) {
			super(context, items, itemLayout);
		}

		@Override
		public void adaptData(View view, JSONObject item) {
			TextView nameText = (TextView) view.findViewById(R.id.title_text);
			nameText.setText(item.optString("regionName"));
		}

	}

}
