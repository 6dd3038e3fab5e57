package com.bm.volley.request;

import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * POST whose body is the params as one JSON object (nested maps and arrays stay nested); the reply
 * must be a single JSON object.
 */
public class CommonPostRequest extends CommonGetRequest {

	private Map<String, Object> mParams;

	public CommonPostRequest(String url, Map<String, Object> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, listener, errorListener);

		mParams = params;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		// Null params send "{}". JSONObject(Map) wraps nested maps and collections, so nesting is
		// kept.
		JSONObject body = mParams == null ? new JSONObject() : new JSONObject(mParams);
		// UTF-8, matching the charset in getBodyContentType.
		return body.toString().getBytes(StandardCharsets.UTF_8);
	}
}
