/*
 * Builds the conversation requests (by topic, by user, by alias, member list and history) and
 * sends them through the shared ApiClient singleton. Ids go into the path percent-encoded, and
 * paging and filter values follow the listeners as name-value pairs.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Conversation calls, sent through ApiClient.
 */
public final class ChatApi {

	private static ChatApi instance;

	private ChatApi() {
	}

	public static synchronized ChatApi getInstance() {
		if (instance == null) {
			instance = new ChatApi();
		}
		return instance;
	}

	public ChatApi init(Context context) {
		ApiClient.getInstance().init(context);
		return this;
	}

	public void getChat(String tag, String topicId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Unlike the other calls here, the path for a topic is built inside ApiClient.getChat;
		// RalbetecApi.getChat makes the same call.
		ApiClient.getInstance().getChat(tag, topicId, listener, errorListener);
	}

	/**
	 * The conversation with a player, found or opened by the server.
	 */
	public void getUserChat(String tag, String userId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Uri.encode keeps the id as one path segment: an id of "a/b" becomes "a%2Fb", so it
		// cannot point at another path.
		ApiClient.getInstance().get(tag, "/chat/user/" + Uri.encode(userId), listener, errorListener);
	}

	public void getAliasChat(String tag, String aliasId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		ApiClient.getInstance().get(tag, "/chat/alias/" + Uri.encode(aliasId), listener, errorListener);
	}

	public void getChatUsers(String tag, String topicId, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// The topic id is encoded into the path, and the cursor follows the listeners as a
		// name-value pair.
		ApiClient.getInstance().get(tag, "/chat/" + Uri.encode(topicId) + "/users", listener, errorListener,
				"cursor", cursor);
	}

	public void getChatHistory(String tag, String topicId, String type, String beforeMessageId, String afterMessageId,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// Three name-value pairs follow the listeners in this fixed order: type, before, after.
		ApiClient.getInstance().get(tag, "/chat/" + Uri.encode(topicId) + "/history", listener, errorListener,
				"type", type, "before", beforeMessageId, "after", afterMessageId);
	}
}
