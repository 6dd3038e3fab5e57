/*
 * Volley request that decodes the reply body with the charset named in the response headers and
 * parses it as one JSON object. The success result carries cache headers, so Volley can cache it
 * when shouldCache is on. Any decoding or parse failure becomes a ParseError and goes to the error
 * listener.
 */
package com.bm.volley.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonGetRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> mListener;

	public CommonGetRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);

		mListener = listener;
	}

	/** For the POST requests, which parse their replies the same way. */
	protected CommonGetRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);

		mListener = listener;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// HttpHeaderParser.parseCharset falls back to ISO-8859-1 when Content-Type names no
			// charset. A body that is a JSON array or not JSON fails here with a JSONException.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// A listener passed as null throws here when a reply arrives.
		mListener.onResponse(response);
	}

}
