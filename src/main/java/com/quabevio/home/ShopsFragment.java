/*
 * Shows a list of shops for a chosen city, using the device location to suggest that city.
 * createDataObject loads the saved city JSON and puts its regionId on the ShopList. onCreateView
 * then wires the views and either starts a Baidu location fix or loads the list straight away. A
 * location fix stores the coordinates on the fragment and on the ShopList, checks the located
 * region against the saved one, and reverse-geocodes an address for the label. A city can change
 * through the SelectCityActivity result or the mismatch dialog; either way the city button,
 * ShopList.cityId and the saved preference are updated, and refreshUI rebinds the data.stores
 * array to ShopAdapter.
 */
package com.quabevio.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.bm.app.App;
import com.bm.base.BMBaseAdapter;
import com.bm.base.BaseFragment;
import com.bm.base.BaseObject;
import com.bm.base.BaseObjectListener;
import com.bm.common.user.LoginActivity;
import com.bm.common.user.UserInfo;
import com.bm.common.view.CustomDialog;
import com.bm.util.Util;
import com.quabevio.home.shop.ShopDetailsActivity;

import evsavan.youmeng.Constants;
import evsavan.youmeng.GuidePageActivity;
import evsavan.youmeng.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsFragment extends BaseFragment {
	
	/**
	 * Label text shown until reverse geocoding succeeds; the field outlives the view, so a
	 * recreated view shows the last known address.
	 */
	String currentLocation = "未获取到位置";
	TextView currentLocationText;
	TextView leftButton;
	
	/**
	 * Coordinates of the last fix, kept as strings; they stay null until a fix arrives and are
	 * sent as extras to SelectCityActivity.
	 */
	String longitude, latitude;
	/**
	 * Selected region as JSON with regionId and regionName; onCreateView and
	 * possibleShowSelectCityActivity dereference it, so createDataObject must have loaded it
	 * first.
	 */
	JSONObject city;
	ListView shopList;
	EditText keywordField;
	/**
	 * One geocoder per fragment; each getCurrentLocationName call replaces its result listener.
	 */
	GeoCoder geoCoder = GeoCoder.newInstance();
	LocationClient locationClient;
	
	/**
	 * With a saved region, CityObject looks up the region at the current coordinates; without one,
	 * the user must pick a city in SelectCityActivity. A failed lookup, or a lookup that matches
	 * the saved regionId, just refreshes the list with the saved city.
	 */
	void possibleShowSelectCityActivity() {
		if (city.has("regionId")) {
			CityObject cityObject = new CityObject(getTagName());
			cityObject.latitude = latitude;
			cityObject.longitude = longitude;
			cityObject.setListener(new BaseObjectListener() {

				@Override
				public void dataObjectFailed(BaseObject dataObject, int what,
						JSONObject errorMsg) {
					getDataObject().refresh();
				}

				@Override
				public void dataObjectChanged(BaseObject dataObject, int what) {
					final String cityId = dataObject.getString("regionId");
					final String cityName = dataObject.getString("regionName");
					final JSONObject gpsCity = dataObject.getData();
					// A different, real region (not "null" or "0") asks the user to switch; for
					// example, saved "12" and located "34" shows the dialog.
					if (!cityId.equals(city.optString("regionId"))
							&& !cityId.equals("null")
							&& !cityId.equals("0")) {
						CustomDialog.Builder builder = new CustomDialog.Builder(
								getActivity());
						builder.setMessage("选择的城市与当前城市不一致，是否切换到当前城市？");
						builder.setTitle("提示");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ShopList list = (ShopList)getDataObject();
										// An empty id keeps the previous list filter, although the
										// label and the saved city still change.
										if (cityId != null && cityId.length() > 0) {
											list.cityId = cityId;
										}
										list.refresh();
										leftButton.setText(cityName);
										// The saved city is replaced only when the user confirms;
										// cancelling keeps the list on the previously chosen city.
										city = gpsCity;
										saveCity();
									}
								});
		
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Declining still loads the list for the previously saved
										// city.
										getDataObject().refresh();
									}
								});
		
						builder.create().show();
					} else {
						getDataObject().refresh();
					}
				}
			});
			cityObject.refresh();
		} else {
			Intent intent = new Intent(getActivity(), SelectCityActivity.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("latitude", latitude);
			startActivityForResult(intent, 0);
		}
		
		// Runs after either branch, so on first launch the guide page opens on top of any city
		// selection.
		if (App.firstLaunch()) {
			// 第一次启动
			Intent intent = new Intent(getActivity(), GuidePageActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns true when logged in; otherwise opens LoginActivity and returns false so the caller
	 * skips its action.
	 */
	boolean checkLogin() {
		if(! UserInfo.getInstance().getHasLoggedIn()) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Asynchronous lookup; errors are ignored, so the label keeps its previous text, and the null
	 * check covers a result arriving before the view exists.
	 */
	void getCurrentLocationName(double latitude, double longitude) {
		LatLng coordinates = new LatLng(latitude, longitude);
		
		ReverseGeoCodeOption options = new ReverseGeoCodeOption();
		options.location(coordinates);
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
				currentLocation = result.getAddress();
				if (currentLocationText != null) {
					currentLocationText.setText(currentLocation);
				}
			}
		});
		geoCoder.reverseGeoCode(options);
	}
	
	/**
	 * Registers a new listener on every call, which is why onCreateView calls this only when the
	 * client is not already started.
	 */
	void startLocationService() {
		locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Even without a fix the city check runs so the list still loads, with any older
				// coordinates left unchanged.
				if (location == null) {
					possibleShowSelectCityActivity();
				} else {
					ShopList list = (ShopList)getDataObject();
					// The fragment copy feeds SelectCityActivity extras; the ShopList copy goes
					// into the shop request.
					longitude = "" + location.getLongitude();
					latitude = "" + location.getLatitude();
					list.latitude = "" + location.getLatitude();
					list.longitude = "" + location.getLongitude();
					possibleShowSelectCityActivity();
					getCurrentLocationName(location.getLatitude(), location.getLongitude());
				}
			}
		});
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		locationClient.setLocOption(option);
		
		locationClient.start();
	}
	
	@Override
    public void onCreateBM(Bundle savedInstanceState) {
    	super.onCreateBM(savedInstanceState);
    	// Created here so the client exists before onCreateView checks isStarted.
    	locationClient = new LocationClient(getActivity());
	}
	
	@Override
	public void refreshUI(BaseObject object, int what) {
		// Expects the response shape data.stores; a new adapter is built on every refresh.
		JSONArray data = getDataObject().getJSONObject("data").optJSONArray("stores");
		shopList.setAdapter(new ShopAdapter(getActivity(), data, R.layout.item_shop));
	}
	
	/**
	 * True when either the GPS or the network provider is enabled.
	 */
	public final boolean isLocationAvailable() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean wifi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return (gps || wifi);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shops, null);
		
		leftButton = (TextView)view.findViewById(R.id.left_button);
		leftButton.setOnClickListener(this);
		view.findViewById(R.id.right_button).setOnClickListener(this);
		shopList = (ListView)view.findViewById(R.id.shop_list);
		shopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (checkLogin()) {
					JSONObject item = (JSONObject)view.getTag();
					Intent intent = new Intent(getActivity(), ShopDetailsActivity.class);
					intent.putExtra("id", item.optString("storeId"));
					startActivity(intent);
				}
			}
		});
		
		keywordField = (EditText)view.findViewById(R.id.keyword_field);
		keywordField.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter key starts the keyword search
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					ShopList list = (ShopList)getDataObject();
					list.keyword = keywordField.getText().toString();
					list.refresh();
					return true;
				}
				return false;
			}
		});
		keywordField.clearFocus();
		
		currentLocationText = (TextView)view.findViewById(R.id.current_location_text);
		currentLocationText.setText(currentLocation);
		// optString gives an empty string for a missing key, so an unsaved city shows the
		// placeholder label.
		if (city.optString("regionName") != null && city.optString("regionName").length() > 0) {
			leftButton.setText(city.optString("regionName"));	
		} else {
			leftButton.setText("未选择");
		}
		
		if (isLocationAvailable()) {
			// A started client reuses the listener registered earlier, so this only asks for a new
			// fix.
			if (locationClient.isStarted()) {
				locationClient.requestLocation();
			} else {
				startLocationService();
			}
		} else {
			currentLocationText.setText("未获取到位置");
			// Without location on first launch the user must pick a city; later launches load the
			// list for the saved city.
			if (App.firstLaunch()) {
				Intent intent = new Intent(getActivity(), SelectCityActivity.class);
				startActivityForResult(intent, 0);
			} else {
				getDataObject().refresh();
			}
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The city picker also gets the last coordinates, which are null if no fix has arrived.
		case R.id.left_button:
			Intent intent = new Intent(getActivity(), SelectCityActivity.class);
			intent.putExtra("longitude", longitude);
			intent.putExtra("latitude", latitude);
			startActivityForResult(intent, 0);
			break;
		case R.id.right_button:
			// Coupons need a logged-in user; otherwise only the login screen opens.
			if (checkLogin()) {
				intent = new Intent(getActivity(), GetCouponActivity.class);
				startActivity(intent);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * Stores the city JSON under "location" in the package-named preferences, where
	 * createDataObject reads it back; commit writes synchronously.
	 */
	void saveCity() {
		SharedPreferences sp = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
		sp.edit().putString("location", city.toString()).commit();
	}
	
	@Override
	public BaseObject createDataObject() {
		SharedPreferences sp = App.getInstance().getSharedPreferences(App.getInstance().getPackageName(), Context.MODE_PRIVATE);
		try {
			// The default "{}" gives an empty object without regionId on a first run; a parse
			// failure leaves city unchanged.
			city = new JSONObject(sp.getString("location", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ShopList ret = new ShopList(getClass().getName());
		// Without a saved regionId the ShopList keeps its default cityId.
		if (city != null && city.has("regionId")) {
			ret.cityId = city.optString("regionId");
		}
		return ret;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed selection is applied; getString throws on a missing key, which skips
		// the remaining steps, including saveCity.
		if (resultCode == Activity.RESULT_OK) {
			try {
				city = new JSONObject(data.getExtras().getString("result"));
				leftButton.setText(city.getString("regionName"));
				ShopList list = (ShopList)getDataObject();
				list.cityId = city.getString("regionId");
				list.refresh();
				saveCity();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills one row per store JSON; the item click handler reads the row's tag as that store's
	 * JSONObject.
	 */
	static class ShopAdapter extends BMBaseAdapter {

		public ShopAdapter(Context context, JSONArray items, int resId) {
			super(context, items, resId);
		}
		
		@Override
		public void adaptData(View view, JSONObject item) {
			ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
			TextView distanceText = (TextView)view.findViewById(R.id.distance_text);
			TextView locationText = (TextView)view.findViewById(R.id.location_text);
			TextView shopNumberText = (TextView)view.findViewById(R.id.shop_number_text);
			
			Util.displayImage(Constants.ImageURL + item.optString("imageUrl"), imageView);
			// Distance is divided by 1000 and shown with one decimal, e.g. 1530 becomes "1.5km".
			String distance = String.format("%.1fkm", item.optDouble("distance") / 1000);
			distanceText.setText(distance);
			String shopNumber = item.optString("storeNumber");
			// Store name followed by its number in parentheses; the number is shown again with a
			// label on its own line.
			locationText.setText(item.optString("storeName") + "(" + shopNumber + ")");
			shopNumberText.setText("店铺编号：" + item.optString("storeNumber"));
		}
	}
	
}
