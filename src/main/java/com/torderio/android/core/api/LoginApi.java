/*
 * Sends the sign-in requests as POSTs: by password, quick, or with a Google, Twitter or Facebook
 * token. Each one carries the API key, read from ApiClient at call time. There is also one GET for
 * Google user info and a pass-through for login analytics. Nothing here catches the
 * PackageManager.NameNotFoundException that every sign-in declares, so it reaches the caller.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Sign-in calls, sent through ApiClient. Each sign-in names the game by its API key.
 */
public final class LoginApi {

	private static LoginApi instance;

	private LoginApi() {
	}

	public static synchronized LoginApi getInstance() {
		if (instance == null) {
			instance = new LoginApi();
		}
		return instance;
	}

	public LoginApi init(Context context) {
		ApiClient.getInstance().init(context);
		return this;
	}

	public void login(String tag, String username, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		// One ApiClient reference serves both the key lookup and the post. The key is read again
		// on every sign-in and never kept here.
		ApiClient apiClient = ApiClient.getInstance();
		apiClient.post(tag, "/login", listener, errorListener, "apiKey", apiClient.getApiKey(),
				"username", username, "password", password);
	}

	public void quickLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		// Quick login sends nothing but the API key.
		apiClient.post(tag, "/login/quick", listener, errorListener, "apiKey", apiClient.getApiKey());
	}

	public void loginGoogle(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		// The token goes under the name "token", the same name the Facebook sign-in uses.
		apiClient.post(tag, "/login/google", listener, errorListener, "apiKey", apiClient.getApiKey(),
				"token", googleToken);
	}

	public void loginTwitter(String tag, String token, String tokenSecret, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		apiClient.post(tag, "/login/twitter", listener, errorListener, "apiKey", apiClient.getApiKey(),
				"token", token, "tokenSecret", tokenSecret);
	}

	public void loginFacebook(String tag, String facebookToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		apiClient.post(tag, "/login/facebook", listener, errorListener, "apiKey", apiClient.getApiKey(),
				"token", facebookToken);
	}

	public void getGoogleUserInfo(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// This is a GET that carries only the token, with no API key and no NameNotFoundException
		// declared.
		ApiClient.getInstance().get(tag, "/google/userinfo", listener, errorListener, "token", googleToken);
	}

	public void trackLoginEvent(String event) {
		// Goes to the same ApiClient.trackEvent as every track method of RalbetecApi, so the call
		// itself does not mark an event as a login event.
		ApiClient.getInstance().trackEvent(event);
	}
}
