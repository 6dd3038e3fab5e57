/*
 * Subclasses implement loadData, usually by calling post, which sends the request through
 * VolleyHttpClient with this object as the callback, caching off and the object's tag. On success,
 * done first lets parseResult store the reply and only then tells the listener, so refreshUI sees
 * the new data. On error the listener gets the raw reply and data keeps its old value.
 */
package com.bm.base;

import android.os.Handler;
import android.os.Looper;

import com.bm.volley.BMResponseCallback;
import com.bm.volley.VolleyConfig;
import com.bm.volley.VolleyHttpClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model loaded from the server: keeps the reply's "data" and tells its listener when a reply arrives.
 */
public abstract class BaseObject extends BMResponseCallback {

	protected JSONObject data;
	private String tag;
	private BaseObjectListener listener;

	public BaseObject(String tag) {
		this.tag = tag;
	}

	public abstract void loadData();

	public void refresh() {
		loadData();
	}

	public void setListener(BaseObjectListener listener) {
		this.listener = listener;
	}

	public JSONObject getData() {
		return data;
	}

	public String getString(String key) {
		// Before the first reply data is null and these getters return null; after it, a missing
		// key gives optString's empty string.
		return data == null ? null : data.optString(key);
	}

	public JSONArray getJSONArray(String key) {
		return data == null ? null : data.optJSONArray(key);
	}

	public JSONObject getJSONObject(String key) {
		return data == null ? null : data.optJSONObject(key);
	}

	protected void post(String url, Map<String, Object> params, int what) {
		VolleyHttpClient.post(url, params, this, what, new VolleyConfig(false, tag));
	}

	public void parseResult(int what, JSONObject reply) {
		data = reply.optJSONObject("data");
	}

	@Override
	public void done(int what, JSONObject json) {
		parseResult(what, json);
		if (listener != null)
			listener.dataObjectChanged(this, what);
	}

	@Override
	public void error(int what, JSONObject json) {
		if (listener != null)
			listener.dataObjectFailed(this, what, json);
	}

	protected void asyncNotifyDataObjectChanged(final int what) {
		// Posts to the main thread, so a change made on another thread still reaches the listener
		// on the thread that may touch views.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.dataObjectChanged(BaseObject.this, what);
			}
		});
	}

}
