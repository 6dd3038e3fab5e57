package com.bm.volley;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * Server response callback with JSON bean.
 *
 * @param <T> JSON bean.
 */
public abstract class ServiceResponseCallback<T extends Serializable> extends JSONResponseCallback {

	/**
	 * Parse Response to JSON bean and wait for the delegate to use internal object.
	 */
	@Override
	public void parseResponse(int what, JSONObject json) {
		try {
			// The bean class comes from the subclass's generic argument, so the callback must be a
			// direct subclass with a concrete T.
			T object = (T) new Gson().fromJson(json.toString(), doGetClass());
			done(what, object);
		} catch (Exception e) {
			// Any Gson or reflection failure becomes error(what, message); done(what, T) is then
			// never called.
			error(what, e.getMessage());
		}
	}

	/**
	 * Called when json bean parse complete.
	 * @param what, delegate to identify which request returned.
	 * @param t, parsed json object.
	 */
	abstract public void done(int what, T t);


	/**
	 * Unused method.
	 */
	@Override
	public void done(int what, JSONObject json) {
		// Reached only if something calls the JSONObject overload directly, because parseResponse
		// here routes to done(what, T).
		Log.e("ServiceResponseCallback", "Wrong method called, set a break point here to see what happened.");
	}

	/**
	 * Reads T from the declared superclass, e.g. "new ServiceResponseCallback<UserBean>() {...}"
	 * gives UserBean.class; a raw or indirect subclass makes the cast throw.
	 */
	Class<?> doGetClass() {
		Type genType = getClass().getGenericSuperclass();
		return (Class<?>) ((ParameterizedType) genType).getActualTypeArguments()[0];
	}

}
