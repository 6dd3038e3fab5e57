package com.bm.base;

import org.json.JSONObject;

/**
 * Told when a data object's request has come back, changed or failed.
 */
public interface BaseObjectListener {

	/**
	 * what is the code given with the request, so one listener can tell its requests apart.
	 */
	void dataObjectChanged(BaseObject dataObject, int what);

	void dataObjectFailed(BaseObject dataObject, int what, JSONObject reply);

}
