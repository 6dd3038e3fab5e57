/*
 * Wrappers over Toast.makeText that build and show a toast in one call; showLong fixes the
 * duration to LENGTH_LONG.
 */
package com.bm.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short-hands for toasts.
 */
public class ToastUtil {

	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showLong(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG);
	}

}
