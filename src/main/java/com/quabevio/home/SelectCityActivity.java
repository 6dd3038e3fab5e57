/*
 * Lets the user pick a city from a grouped, searchable region list, with the located city shown
 * above it. createDataObject starts a CityObject lookup for the coordinates passed in the intent
 * and returns a CityListObject as the main data. Once the list arrives, convertData flattens it
 * into group rows (type 0) and city rows (type 1). refreshUI then shows these rows with the
 * located city as a list header, and createIndex builds a letter bar for jumping to groups.
 * Tapping any type 1 row, the header included, returns its JSON as the "result" extra.
 */
package com.quabevio.home;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseActivity;
import com.bm.base.BaseObject;
import com.bm.base.BaseObjectListener;
import com.bm.util.DensityUtils;

import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity {

	ListView cityList;
	TextView gpsCityText;
	EditText keyField;
	ImageView clearButton;
	LinearLayout indexLayout;
	JSONObject gpsCity;
	View gpsCityView;
	/**
	 * This object is separate from the main data object. It only resolves the located city and
	 * updates the header view through its own listener.
	 */
	CityObject cityObject=new CityObject(getClass().getName());

	@Override
	protected void initView() {
		setContentView(R.layout.activity_select_city);
		cityList=(ListView)findViewById(R.id.city_list);
		gpsCityView=findViewById(R.id.gps_city_view);
		gpsCityText=(TextView)findViewById(R.id.gps_city_text);
		keyField=(EditText)findViewById(R.id.key_field);
		clearButton=(ImageView)findViewById(R.id.clear_button);
		ImageView backButton=(ImageView)findViewById(R.id.back_button);
		indexLayout=(LinearLayout)findViewById(R.id.index_layout);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// A JSONException, from bad JSON or a missing regionName, is only logged and leaves
			// the text unchanged. Any other failure shows the cannot-locate text instead.
			gpsCity=new JSONObject(getIntent().getStringExtra("gps"));
			gpsCityText.setText(gpsCity.getString("regionName"));
			// Type 1 marks the header's JSON as selectable, like a city row, so the item click
			// handler returns it.
			gpsCity.put("type",1);
			gpsCityView.setTag(gpsCity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e){
			gpsCityText.setText("无法定位");
		}
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject city=(JSONObject)view.getTag();
				// Group rows carry type 0, and the GPS header has no tag until a city is known, so
				// both are ignored.
				if(city!=null && city.optInt("type")==1){
					Intent intent=new Intent();
					intent.putExtra("result",city.toString());
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});

		keyField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Until the region list has loaded there is nothing to filter, so keystrokes are
				// ignored.
				JSONArray cities=getDataObject().getJSONArray("regions");
				if(cities!=null){
					JSONArray citiesData = convertData();
					cityList.setAdapter(new CityAdapter(SelectCityActivity.this, citiesData));
					createIndex(citiesData);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		clearButton.setOnClickListener(this);
	}

	void createIndex(JSONArray citiesData){
		indexLayout.removeAllViews();
		for(int i=0;i<citiesData.length();i++) {
			JSONObject obj = citiesData.optJSONObject(i);
			// Only group rows get a letter. Each letter stores its own position in citiesData as
			// its tag.
			if (obj.optInt("type") == 0) {
				TextView letterText = new TextView(this);
				letterText.setText(obj.optString("regionName"));
				letterText.setTag(Integer.valueOf(i));
				letterText.setGravity(Gravity.CENTER);
				letterText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						// The position is taken from citiesData; the list's GPS header comes first.
						cityList.setSelection(index + cityList.getHeaderViewsCount());
					}
				});
				indexLayout.addView(letterText);
			}
		}
	}

	@Override
	protected BaseObject createDataObject() {
		cityObject.latitude=getIntent().getStringExtra("latitude");
		cityObject.longitude=getIntent().getStringExtra("longitude");
		// On success the resolved region replaces whatever the intent's gps extra put in the
		// header. On failure the header switches to the cannot-locate text.
		cityObject.setListener(new BaseObjectListener() {
			@Override
			public void dataObjectChanged(BaseObject dataObject, int what) {
				gpsCityText.setText(cityObject.getString("regionName"));
				gpsCityView.setTag(dataObject.getData());
				try {
					dataObject.getData().put("type",1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void dataObjectFailed(BaseObject dataObject, int what, JSONObject errorMsg) {
				gpsCityText.setText("无法定位");
			}
		});
		cityObject.refresh();
		return new CityListObject(getClass().getName());
	}

	public void refreshUI(BaseObject dataObject, int what) {
		JSONArray citiesData=convertData();
		if(citiesData.length()==0){// 没有城市列表就不显示定位城市了
			return;
		}
		RelativeLayout mainView = (RelativeLayout) findViewById(R.id.main_view);
		// The GPS view starts inside the page layout, so it is detached first, because a view
		// cannot have two parents once it is added as a list header.
		mainView.removeView(gpsCityView);
		gpsCityView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				DensityUtils.dp2px(50)));

		cityList.addHeaderView(gpsCityView);
		cityList.setAdapter(new CityAdapter(this, citiesData));
		createIndex(citiesData);
	}

	/**
	 * Builds the flat rows from the "regions" groups, filtered by the search key. A group's letter
	 * row is added only if at least one of its cities contains the key, followed by each matching
	 * city with its regionId, and an empty key keeps everything. For example, key "zh" over group
	 * H holding Hangzhou and Hefei gives an H row and then a Hangzhou row.
	 */
	JSONArray convertData(){
		 JSONArray groupCities=new JSONArray();
		 JSONArray cities=getDataObject().getJSONArray("regions");
		 String key=keyField.getText().toString();
		for(int i=0;i<cities.length();i++) {
			boolean contains=false;
			JSONArray regions = cities.optJSONObject(i).optJSONArray("regions");
			for(int j=0;j<regions.length();j++) {
				String regionName=regions.optJSONObject(j).optString("regionName");
				// Matching is a plain, case-sensitive substring test. The first hit is enough to
				// keep the group row.
				if (key.length()==0||regionName.indexOf(key)!=-1){
					contains=true;
					break;
				}
			}
			if(contains) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("type", 0);
					obj.put("regionName", cities.optJSONObject(i).optString("letterName"));
					groupCities.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for(int j=0;j<regions.length();j++) {
				try {
					String regionName=regions.optJSONObject(j).optString("regionName");
					if (key.length()==0||regionName.indexOf(key)!=-1) {
						JSONObject obj = new JSONObject();
						obj.put("type", 1);
						obj.put("regionName", regionName);
						obj.put("regionId",regions.optJSONObject(j).optString("regionId"));
						groupCities.put(obj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return groupCities;
	}

	@Override
	public void onClick(View view) {
			switch (view.getId()) {
				case R.id.clear_button:
					// Clearing the text fires onTextChanged, which restores the unfiltered list.
					keyField.setText("");
					break;
				default:
					break;
			}
	}

	static class CityAdapter extends BMBaseAdapter{
		public CityAdapter(Context context, JSONArray list) {
			// Layout id 0 is never used: getView is overridden to inflate one of two layouts by
			// row type, and adaptData is left empty.
			super(context, list, 0);
		}

		@Override
		public void adaptData(View view, JSONObject obj) {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject obj = getItem(position);
			View layoutView=null;
			if (obj.optInt("type")  == 0) {
				layoutView = LayoutInflater.from(context).inflate(
						R.layout.item_city_group, null);
				TextView titleText=(TextView)layoutView.findViewById(R.id.title_text);
				titleText.setText(obj.optString("regionName"));
			} else {
				layoutView = LayoutInflater.from(context).inflate(
						R.layout.item_city_name, null);
				TextView titleText=(TextView)layoutView.findViewById(R.id.title_text);
				titleText.setText(obj.optString("regionName"));
			}
			// The row's JSON is stored as the view's tag because the activity's item click handler
			// reads the selection from it.
			layoutView.setTag(obj);
			return layoutView;
		}
	}
}
