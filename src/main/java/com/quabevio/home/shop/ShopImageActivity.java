/*
 * Shows the shop images, passed as a JSON array string in the "images" extra, in a full-screen
 * banner, and any tap on an image closes the screen. Each entry's "showImgUrl" is put after the
 * image base URL. If the string does not parse, the stack trace is printed and the banner gets no
 * list, but taps still close the screen.
 */
package com.quabevio.home.shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syvato.bannerview.bannerview.BannerView;
import com.syvato.bannerview.bannerview.OnItemClickListener;

import evsavan.youmeng.Constants;
import evsavan.youmeng.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_image);
		BannerView banner = (BannerView) findViewById(R.id.shop_image_banner);
		ArrayList<String> urllist = new ArrayList<String>();
		String data = getIntent().getStringExtra("images");
		try {
			JSONArray dataArray = new JSONArray(data);
			for (int i = 0; i < dataArray.length(); i++) {
				urllist.add(Constants.ImageURL + dataArray.optJSONObject(i).optString("showImgUrl"));
			}
			banner.setBannerList(urllist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		banner.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onClicked(View v, int i) {
				finish();
			}
		});
	}

}
