// Stand-in for the Umeng share SDK's UMImage: a shared image by URL (Android's text share sheet does not carry it).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	/**
	 * Both arguments are ignored; Umeng's UMImage keeps the image for sharing.
	 */
	public UMImage(Context context, String url) {
	}
}
