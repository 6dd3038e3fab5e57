package com.bm.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.bm.util.ContextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONObject;

/**
 * The application: sets up the context holder, the image loader and the cookie store for the session.
 */
public class App extends Application {

	private static App instance;

	/** The order being paid, shared between the order and payment screens. */
	public JSONObject globalOrder;

	public static App getInstance() {
		return instance;
	}

	/** True until it has been asked once. */
	public static boolean firstLaunch() {
		// Throws if called before onCreate has set instance. The flag lives in a preferences file
		// named after the package.
		SharedPreferences prefs = instance.getSharedPreferences(instance.getPackageName(), MODE_PRIVATE);
		boolean first = prefs.getBoolean("firstLaunch", true);
		// commit writes at once, so a second call, even right after, already reads false.
		if (first)
			prefs.edit().putBoolean("firstLaunch", false).commit();
		return first;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because getInstance and firstLaunch rely on it from here on.
		instance = this;
		ContextUtil.getInstance().setContext(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The login session rides on a cookie, which every request must send back.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

}
