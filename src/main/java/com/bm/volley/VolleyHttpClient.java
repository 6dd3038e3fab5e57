/*
 * Sends GET, JSON POST and multipart form requests through one Volley queue that is shared by the
 * whole process. Each success listener logs the URL with the reply and then passes the JSONObject
 * to the callback's parseResponse, so the callback subclass decides how to read it. Volley
 * failures go straight to error(what, message). The what integer travels unchanged to the
 * callback, so one callback can tell its replies apart. A VolleyConfig, when given, sets caching
 * and a tag that cancalAll can later match.
 */
package com.bm.volley;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bm.util.ContextUtil;
import com.bm.volley.request.CommonFormRequest;
import com.bm.volley.request.CommonGetRequest;
import com.bm.volley.request.CommonPostRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VolleyHttpClient {

	/**
	 * Built in the static initializer, so ContextUtil must already hold a context the first time
	 * this class is touched.
	 */
	private static final RequestQueue s_requestQueue = Volley.newRequestQueue(ContextUtil.getInstance().getContext());

	/**
	 * Volley compares tags by reference, so pass the same tag object that went into VolleyConfig;
	 * form requests never get a tag and are not reached by this.
	 */
	public static void cancalAll(Object tag) {
		if (s_requestQueue != null)
			s_requestQueue.cancelAll(tag);
	}

	public static void get(final String url, Map<String, String> params, final JSONResponseCallback serviceResponseCallback,
			final int what, final VolleyConfig internetConfig) {
		String tempUrl = url;
		if (params != null) {
			// Keeps an existing query string and appends to it after an "&" rather than starting a
			// second "?".
			if (tempUrl.indexOf("?") == -1)
				tempUrl += "?";
			else if (!tempUrl.endsWith("?") && !tempUrl.endsWith("&"))
				tempUrl += "&";
			for (Map.Entry<String, String> entry : params.entrySet()) {
				try {
					tempUrl += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					if (serviceResponseCallback != null)
						serviceResponseCallback.error(what, e1.getMessage());
				}
			}
			// Drops the last "&", or the lone "?" or "&" when params is empty.
			tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
		}
		// tempUrl is reassigned above, so the anonymous listener needs this final copy for its log
		// line.
		final String wholeUrl = tempUrl;
		CommonGetRequest commonGetRequest = new CommonGetRequest(tempUrl, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				printResult(wholeUrl, json);
				if (serviceResponseCallback != null)
					parseResponse(serviceResponseCallback, what, json);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (serviceResponseCallback != null)
					serviceResponseCallback.error(what, error.getMessage());
			}
		});
		// Without a config, the request keeps Volley's default caching and has no tag; an empty
		// tag string also leaves the tag unset.
		if (internetConfig != null) {
			commonGetRequest.setShouldCache(internetConfig.isShouldCache());
			if (!TextUtils.isEmpty(internetConfig.getTag()))
				commonGetRequest.setTag(internetConfig.getTag());
		}
		s_requestQueue.add(commonGetRequest);
	}

	/**
	 * A null callback gives an empty list, so the request is still sent but its reply is only
	 * logged.
	 */
	public static void post(final String url, final Map<String, Object> map, final JSONResponseCallback serviceResponseCallback,
			final int what, VolleyConfig internetConfig) {
		List<JSONResponseCallback> serviceResponseCallbacks = new ArrayList<JSONResponseCallback>();
		if(serviceResponseCallback != null)
			serviceResponseCallbacks.add(serviceResponseCallback);
		post(url, map, serviceResponseCallbacks, what, internetConfig);
	}

	@Deprecated
	public static <T extends JSONResponseCallback> void post(final String url, final Map<String, Object> map, final List<T> serviceResponses,
			final int what, VolleyConfig internetConfig) {

		CommonPostRequest commonPostRequest = new CommonPostRequest(url, map, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {
				// The log key is the body map serialized as JSON, or "{}" for a null map. For
				// example, {cartId:"5"} logs as url + {"cartId":"5"}.
				String key = "";
				if (map == null)
					key += "{}";
				else
					key += new JSONObject(map).toString();

				String wholePath = url + key;
				printResult(wholePath, json);
				// Every non-null callback receives the same JSONObject instance, so changes one
				// callback makes to it are seen by the callbacks after it.
				for (T serviceResponseCallback : serviceResponses) {
					if (serviceResponseCallback != null)
						parseResponse(serviceResponseCallback, what, json);
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				for (T serviceResponseCallback : serviceResponses) {
					if (serviceResponseCallback != null)
						serviceResponseCallback.error(what, error.getMessage());
				}
			}
		});
		if (internetConfig != null) {
			commonPostRequest.setShouldCache(internetConfig.isShouldCache());
			if (!TextUtils.isEmpty(internetConfig.getTag()))
				commonPostRequest.setTag(internetConfig.getTag());
		}
		s_requestQueue.add(commonPostRequest);
	}
	
	/**
	 * Takes no VolleyConfig, so form requests are never tagged and always use Volley's default
	 * caching; only the plain URL is logged.
	 */
	public static void form(final String url, final Map<String, Object> textParams, final Map<String, File> fileParams, final JSONResponseCallback serviceResponseCallback, final int what){
		CommonFormRequest commonFormRequest = new CommonFormRequest(url, textParams, fileParams, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject json) {
				printResult(url, json);
				if (serviceResponseCallback != null)
					parseResponse(serviceResponseCallback, what, json);
			}
			
			
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				if (serviceResponseCallback != null)
					serviceResponseCallback.error(what, error.getMessage());
			}
		});
		
		s_requestQueue.add(commonFormRequest);
	}

	/**
	 * Lets the listeners reach JSONResponseCallback.parseResponse, which is protected and
	 * reachable only because this class is in the same package.
	 */
	private static void parseResponse(JSONResponseCallback serviceResponseCallback, int what, JSONObject json) {
		serviceResponseCallback.parseResponse(what, json);
	}

	private static void printResult(String url, JSONObject json) {
		Log.i("VolleyHttpClient", url + " ----> " + json.toString());
	}

}
