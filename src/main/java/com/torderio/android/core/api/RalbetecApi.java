/*
 * Serves the SDK's own screens: game and leaderboard lookups, registration, chat, profile and
 * logout calls, and analytics, all built on the shared ApiClient singleton. It also reaches
 * RequestManager's request queue directly to cancel work, either everything or the requests of one
 * tag. Calls that ApiClient already offers are handed straight through, so their behaviour lives
 * there.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * API calls of the SDK's dialogs (game, leaderboards, registration) and their analytics, sent
 * through ApiClient; the calls ApiClient also offers are handed on to it.
 */
public final class RalbetecApi {

	private static RalbetecApi instance;

	private String searchKey;

	private RalbetecApi() {
	}

	public static synchronized RalbetecApi getInstance() {
		if (instance == null) {
			instance = new RalbetecApi();
		}
		return instance;
	}

	public RalbetecApi init(Context context) {
		ApiClient.getInstance().init(context);
		return this;
	}

	/**
	 * Cancels every request still queued or running.
	 */
	public void cancelAll() {
		// A filter that always returns true matches every request in the queue, whichever API
		// class sent it. Volley delivers no response to a cancelled request, so none of their
		// listeners runs afterward.
		RequestManager.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public void cancelByTag(String tag) {
		// Cancels only the requests whose tag equals this one. Volley's cancelAll rejects a null
		// tag with an IllegalArgumentException.
		RequestManager.getRequestQueue().cancelAll(tag);
	}

	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	public void getGame(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		ApiClient.getInstance().get(tag, "/game", listener, errorListener);
	}

	public void getLeaderboards(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().get(tag, "/leaderboards", listener, errorListener);
	}

	public void getLeaderboardPlayers(String tag, String leaderboardId, String period, String order, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The board id is percent-encoded into the path; period, order and cursor follow as pairs,
		// in that order.
		ApiClient.getInstance().get(tag, "/leaderboards/" + Uri.encode(leaderboardId) + "/players", listener,
				errorListener, "period", period, "order", order, "cursor", cursor);
	}

	public void getLeaderboardFriends(String tag, String leaderboardId, String period, String order, String cursor,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Same query as getLeaderboardPlayers, but under /friends.
		ApiClient.getInstance().get(tag, "/leaderboards/" + Uri.encode(leaderboardId) + "/friends", listener,
				errorListener, "period", period, "order", order, "cursor", cursor);
	}

	public void register(String tag, String username, String password, String email, String fullname,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		ApiClient apiClient = ApiClient.getInstance();
		// Registration carries the API key first, like the sign-ins of LoginApi, and lets
		// NameNotFoundException reach the caller.
		apiClient.post(tag, "/register", listener, errorListener, "apiKey", apiClient.getApiKey(),
				"username", username, "password", password, "email", email, "fullname", fullname);
	}

	public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Delegates exactly as ChatApi.getChat does.
		ApiClient.getInstance().getChat(tag, topicId, listener, errorListener);
	}

	public void getChatRecents(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().getChatRecents(tag, cursor, listener, errorListener);
	}

	public void getUserProfile(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().getUserProfile(tag, listener, errorListener);
	}

	public void logout(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		ApiClient.getInstance().logout(tag, listener, errorListener);
	}

	public void trackEvent(String event) {
		// All five track methods end here, so events, login events and screens reach the same call
		// with no marker of their kind. A screen named "home" and an event named "home" look the
		// same.
		ApiClient.getInstance().trackEvent(event);
	}

	public void trackLoginEvent(String event) {
		ApiClient.getInstance().trackEvent(event);
	}

	public void trackScreen(String screen) {
		// trackScreen and trackScreenView differ only in name.
		ApiClient.getInstance().trackEvent(screen);
	}

	public void trackScreenView(String screen) {
		ApiClient.getInstance().trackEvent(screen);
	}

	public void trackTordeRioEvent(String event) {
		ApiClient.getInstance().trackEvent(event);
	}
}
