package com.bm.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Image loading and input checks.
 */
public class Util {

	public static void displayImage(String url, ImageView imageView) {
		// ImageLoader must already be initialised, which App.onCreate does.
		ImageLoader.getInstance().displayImage(url, imageView, getListViewDisplayImageOptions());
	}

	/** Images cached in memory and on disk. */
	public static DisplayImageOptions getListViewDisplayImageOptions() {
		// A new options object on each call.
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** True for 6 to 16 characters. */
	public static boolean isPwd(String text) {
		// Length in chars only, with no check on content: 5 and 17 fail, 6 and 16 pass.
		return text != null && text.length() >= 6 && text.length() <= 16;
	}

}
