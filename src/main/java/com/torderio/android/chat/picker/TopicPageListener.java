/*
 * Handles each page of the recent-topics request. It swaps the spinner for the list, stores the
 * server's next cursor on the fragment, and appends the parsed topics to the shared list before
 * refreshing the adapter.
 */
package com.torderio.android.chat.picker;

import android.util.Log;
import android.view.View;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicPageListener implements Response.Listener<JSONObject> {
	final TopicListFragment fragment;

	TopicPageListener(final TopicListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onResponse(final JSONObject response) {
		Log.d(fragment.logTag, response.toString());

		// The views are switched before any parsing, so the loading state ends even when the reply
		// reports failure or cannot be parsed.
		fragment.progressBar.setVisibility(View.GONE);
		fragment.topicListView.setVisibility(View.VISIBLE);

		try {
			final int errorCode = response.getInt("errorCode");
			if (response.getBoolean("status") && errorCode == 0) {
				// retrieve data from response
				final JSONObject data = response.getJSONObject("data");
				// The cursor is only replaced on a successful reply, so after a failure the next
				// fetch asks for the same page again.
				fragment.cursor = data.getString("cursor");

				final List<TopicEntity> topics = JsonParser.parseTopics(response);

				for (final TopicEntity topic : topics) {
					fragment.topics.add(topic);
				}

				fragment.adapter.notifyDataSetChanged();
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}
}
