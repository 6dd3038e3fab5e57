/*
 * Lets the user pick a goods category, a brand and a price range, and returns them as a JSON
 * string under "result" with RESULT_OK. The category and brand lists are fetched up front by their
 * own TypeList and BrandList objects. The category uses a two-level OptionsPickerView; the brand
 * uses a wheel inside a mask overlay that ok, cancel or the mask closes. Choices are kept as each
 * TextView's tag, so confirm sends the chosen JSONObjects alongside the two price strings as
 * typed.
 */
package com.quabevio.home.shop;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aigestudio.wheelpicker.core.AbstractWheelPicker;
import com.aigestudio.wheelpicker.core.WheelPickerAdapter;
import com.aigestudio.wheelpicker.view.WheelCurvedPicker;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bm.base.BaseObject;
import com.bm.base.TitledActivity;

import evsavan.youmeng.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品搜索
 * 
 */
public class SearchCriteriaActivity extends TitledActivity {

	/**
	 * Wheel item under selection; set to the first brand when the wheel opens, updated on each
	 * wheel change, and read by the ok button.
	 */
	JSONObject current;
	TypeList typeList;
	BrandList brandList;
	WheelCurvedPicker pickerView;
	View maskLayout;
	OptionsPickerView<ClassInfo> classPicker;
	/**
	 * Second-level categories per first-level index, rebuilt on each category tap and read by the
	 * select listener.
	 */
	ArrayList<ArrayList<ClassInfo>> subItems;

	TextView typeText;
	TextView brandText;
	EditText priceLowField;
	EditText priceHighField;

	/**
	 * Picker entry whose getPickerViewText gives the shown label, while data keeps the source
	 * JSONObject for the returned result.
	 */
	static class ClassInfo implements com.bigkoo.pickerview.model.IPickerViewData {

		public ClassInfo(String id, String name, JSONObject object) {
			this.id = id;
			this.name = name;
			data = object;
		}

		public String getPickerViewText() {
			return name;
		}

		public String id;
		public String name;
		public ArrayList<ClassInfo> children = new ArrayList<ClassInfo>();
		JSONObject data;
	}

	static class ListAdapter extends WheelPickerAdapter {

		JSONArray data;

		public ListAdapter(JSONArray array) {
			this.data = array;
		}

		@Override
		public String getString(int index) {
			String ret = data.optJSONObject(index).optString("name");
			// An empty or missing name shows as the text "null" instead of a blank row.
			if (ret.length() == 0)
				ret = "null";
			return ret;
		}

		@Override
		public Object getItem(int index) {
			return data.optJSONObject(index);
		}

		@Override
		public int getCount() {
			return data.length();
		}

	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_search_criteria);
		brandText = (TextView) findViewById(R.id.brand_text);
		typeText = (TextView) findViewById(R.id.type_text);
		priceLowField = (EditText) findViewById(R.id.price_low_field);
		priceHighField = (EditText) findViewById(R.id.price_high_field);
		
		
		
		pickerView = (WheelCurvedPicker) findViewById(R.id.picker_view);
		pickerView
				.setOnWheelChangeListener(new AbstractWheelPicker.SimpleWheelChangeListener() {
					@Override
					public void onWheelSelected(int position, Object data) {
						current = (JSONObject) data;
					}
				});
		findViewById(R.id.class_layout).setOnClickListener(this);
		findViewById(R.id.brand_layout).setOnClickListener(this);
		maskLayout = findViewById(R.id.mask_layout);
		maskLayout.setOnClickListener(this);
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		findViewById(R.id.confirm_button).setOnClickListener(this);
		classPicker = new OptionsPickerView<ClassInfo>(this);
	}

	ArrayList<ClassInfo> getItemData(JSONArray typeList) {
		ArrayList<ClassInfo> ret = new ArrayList<ClassInfo>();
		for (int i = 0; i < typeList.length(); i++) {
			JSONObject info = typeList.optJSONObject(i);
			ClassInfo item = new ClassInfo(info.optString("id"),
					info.optString("name"), info);
			ret.add(item);
		}
		return ret;
	}

	ArrayList<ArrayList<ClassInfo>> getSubItemData(JSONArray typeList) {
		ArrayList<ArrayList<ClassInfo>> ret = new ArrayList<ArrayList<ClassInfo>>();
		for (int i = 0; i < typeList.length(); i++) {
			JSONObject info = typeList.optJSONObject(i);
			ArrayList<ClassInfo> class1 = new ArrayList<ClassInfo>();
			ret.add(class1);
			// Every first-level entry gets a list, even an empty one, so index i matches the
			// picker's first column; each entry must carry a subList array.
			JSONArray array2 = info.optJSONArray("subList");
			for (int j = 0; j < array2.length(); j++) {
				JSONObject info2 = array2.optJSONObject(j);
				ClassInfo item = new ClassInfo(info2.optString("id"),
						info2.optString("name"), info2);
				ret.get(i).add(item);
			}
		}
		return ret;
	}

	@Override
	protected BaseObject createDataObject() {
		// Two separate objects load the category and brand lists right away; the returned TypeList
		// under the class name is another instance, and refreshUI ignores it.
		typeList = new TypeList(getTagName());
		brandList = new BrandList(getTagName());
		typeList.refresh();
		brandList.refresh();
		return new TypeList(getClass().getName());
	}

	@Override
	public void refreshUI(BaseObject object, int method) {

	}

	@Override
	protected void initTitleBar() {
		titleText.setText("筛选");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.class_layout: {
			// Does nothing until the category list has loaded.
			if (null != typeList.getData()) {
				JSONArray array1 = typeList.getJSONArray("goodsCategory");
				subItems = getSubItemData(array1);
				classPicker.setPicker(getItemData(array1), subItems, null, true);
				classPicker.setCyclic(false);
				classPicker
						.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

							@Override
							public void onOptionsSelect(int options1,
									int option2, int options3) {
								// A first-level category with no subcategories selects nothing, so
								// the earlier choice stays.
								ArrayList<ClassInfo> info = subItems
										.get(options1);
								if (null != info && info.size() > 0) {
									JSONObject data = subItems.get(options1)
											.get(option2).data;
									typeText.setTag(data);
									typeText.setText(data.optString("name"));
								}
							}
						});
				classPicker.show();
			}
			break;
		}
		
		case R.id.brand_layout: {
			// Opens the wheel only after brands load, preselecting the first so ok works without
			// scrolling; the tag records which row opened it.
			if (null != brandList.getData()) {
				pickerView.setAdapter(new ListAdapter(brandList
						.getJSONArray("goodsBrand")));
				pickerView.setTag(v.getId());
				current = brandList.getJSONArray("goodsBrand").optJSONObject(0);
				maskLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.confirm_button: {
			JSONObject object = new JSONObject();
			try {
				// Tags are null when nothing was picked, and JSONObject.put with a null value
				// removes the key, so the caller's optJSONObject sees null. Prices go as typed,
				// possibly empty.
				object.put("type", typeText.getTag());
				object.put("brand", brandText.getTag());
				object.put("price_low", priceLowField.getText().toString());
				object.put("price_high", priceHighField.getText().toString());
				Intent intent = new Intent();
				intent.putExtra("result", object.toString());
				setResult(RESULT_OK, intent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		case R.id.mask_layout:
		case R.id.cancel_button: {
			maskLayout.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.ok_button: {
			// Compares the id of the row that opened the wheel; the brand row sets it on opening.
			if ((Integer) pickerView.getTag() == R.id.class_layout) {
				typeText.setTag(current);
				typeText.setText(current.optString("name"));
			} else {
				brandText.setTag(current);
				brandText.setText(current.optString("name"));
			}
			maskLayout.setVisibility(View.INVISIBLE);
			break;
		}
		default:
			super.onClick(v);
			break;
		}

	}

}
