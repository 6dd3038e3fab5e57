/*
 * Source of banner pages: BannerView.setAdapter reads getCount, and calls getView for every index,
 * with index 0 and the last index called twice.
 */
package com.syvato.bannerview.bannerview;

import android.view.View;

public interface BannerViewAdapter {
	int getCount();
	Object getItem(int index);
	View getView(int index);
}
