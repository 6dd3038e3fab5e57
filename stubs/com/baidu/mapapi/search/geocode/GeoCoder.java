// Stand-in for the Baidu map SDK's GeoCoder: reverse geocoding through Android's Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;
import com.bm.util.ContextUtil;

import java.util.List;

public class GeoCoder {

	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void reverseGeoCode(final ReverseGeoCodeOption option) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
				result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
				try {
					List<Address> found = new Geocoder(ContextUtil.getInstance().getContext())
							.getFromLocation(option.location.latitude, option.location.longitude, 1);
					if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
						result.address = found.get(0).getAddressLine(0);
						result.error = SearchResult.ERRORNO.NO_ERROR;
					}
				} catch (Exception e) {
					// not found
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onGetReverseGeoCodeResult(result);
					}
				});
			}
		}).start();
	}
}
