package com.bm.volley;

import org.json.JSONObject;

/**
 * Raw response callback with JSONObject.
 */
public abstract class JSONResponseCallback {
	
	/**
	 * Parse Response to JSONObject and wait for the delegate to parse internal object. 
	 * @param what, delegate to identify which request returned.
	 * @param json, server response JSONObject
	 */
	protected void parseResponse(int what, JSONObject json) {
		// Default pass-through: subclasses override this to validate or convert the JSON before
		// done is called.
		done(what, json);
	}

	/**
	 * Called when server returned response.
	 * @param what, delegate to identify which request returned.
	 * @param json, server response JSONObject
	 */
	abstract public void done(int what, JSONObject json);

	/**
	 * Called when error occure.
	 * @param what, delegate to identify which request returned.
	 * @param error, error message.
	 */
	abstract public void error(int what, String error);

}
