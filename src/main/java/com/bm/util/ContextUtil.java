package com.bm.util;

import android.content.Context;

/**
 * Holds the application context, set when the app starts.
 */
public class ContextUtil {

	/**
	 * Created eagerly. The context stays null until setContext runs.
	 */
	private static final ContextUtil instance = new ContextUtil();
	private Context context;

	public static ContextUtil getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
