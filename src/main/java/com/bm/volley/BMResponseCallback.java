package com.bm.volley;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for servers that wrap every reply in a "status" field: 0 goes to done, any other value,
 * or none, goes to error(tag, JSONObject).
 */
public abstract class BMResponseCallback extends JSONResponseCallback {

	@Override
	protected final void parseResponse(int tag, JSONObject json) {
		try {
			int ret = json.optInt("status", -1);
			if (ret != 0) {
				error(tag, json);
			} else {
				// An exception thrown by done is logged and swallowed, so it never reaches error
				// or the request queue.
				try {
					done(tag, json);
				} catch (Exception e) {
					Log.e("BMResonseCallback", "Error occure while calling done(what, response).");
				}
			}
		} catch (Exception e) {
			Log.e("BMResponseCallback", "com.bm.volley.Request returned none json object.");
		}
	}

	@Override
	public final void error(int tag, String error) {
		JSONObject json = new JSONObject();
		try {
			json.put("msg", error);
			json.put("status", -1);
			error(tag, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	abstract public void error(int tag, JSONObject json);

}
