/*
 * Requests the online photo list one page at a time through the shared ApiClient singleton.
 * Calling init on this class or on any other API class here prepares that same client.
 */
package com.torderio.android.core.api;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Online photo calls, sent through ApiClient.
 */
public final class ApiRequestManager {

	private static ApiRequestManager instance;

	private ApiRequestManager() {
	}

	/**
	 * The method is synchronized so that two threads calling it first cannot make two managers.
	 */
	public static synchronized ApiRequestManager getInstance() {
		if (instance == null) {
			instance = new ApiRequestManager();
		}
		return instance;
	}

	public ApiRequestManager init(Context context) {
		ApiClient.getInstance().init(context);
		return this;
	}

	public void getPhotos(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().get(tag, "/photos", listener, errorListener, "cursor", cursor);
	}
}
