package com.bm.util;

import android.content.Context;

/**
 * Facts about the running application.
 */
public class AppUtils {

	/** The application's label. */
	public static String getAppName() {
		// Needs the context that App.onCreate sets in ContextUtil.
		Context context = ContextUtil.getInstance().getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

}
