/*
 * Callback BannerView calls when a real banner page is tapped, with that page's view and its
 * 0-based item index.
 */
package com.syvato.bannerview.bannerview;

import android.view.View;

public interface OnItemClickListener {
	void onClicked(View v, int index);
}
