/*
 * Handles the server reply to a single-topic request that is made when a live message arrives for
 * a topic not yet in the list, and puts that topic at the top of the fragment's list. It reads and
 * writes the fragment's package-private topics list and adapter directly, so it depends on the
 * fragment's view already being built.
 */
package com.torderio.android.chat.picker;

import android.text.TextUtils;
import android.util.Log;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicCreateListener implements Response.Listener<JSONObject> {
	final TopicListFragment fragment;

	private final String lastMessage;

	TopicCreateListener(final TopicListFragment fragment,
			final String lastMessage) {
		this.fragment = fragment;
		this.lastMessage = lastMessage;
	}

	@Override
	public final void onResponse(final JSONObject response) {
		Log.d(fragment.logTag, response.toString());
		// response contains the correct topic object to
		// display in the inbox
		// we add it to the beginning of the list and
		// refresh UI
		try {
			final boolean status = response.getBoolean("status");
			final int errorCode = response.getInt("errorCode");

			// Both checks must pass: a true status with a nonzero errorCode is ignored, and a
			// reply missing either key ends in the catch block.
			if (status && errorCode == 0) {
				// get topic from this response
				final TopicEntity topic = JsonParser.parseTopic(response);
				final JSONObject data = response.getJSONObject("data");

				if (TextUtils.equals(topic.getType(), "group")) {
					// if group chat, we need to subscribe this channel
					fragment.broadcastMessage(21,
							data.getString("pathSub"));
				}
				// The topic is stamped unread with the current time and with the preview text that
				// the fragment passed in, not values taken from the response.
				topic.setUnread(true);
				topic.setTime(AppUtils.formatIsoDate(System
						.currentTimeMillis()));
				topic.setLastMessage(lastMessage);

				fragment.topics.add(0, topic);
				fragment.adapter.notifyDataSetChanged();
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}
}
