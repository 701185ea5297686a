/*
 * Receives the details of a topic that ChatListFragment did not yet list when a message arrived,
 * and inserts it at the top with that message's preview.
 */
package com.torderio.android.chat;

import android.text.TextUtils;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicInfoListener implements Response.Listener<JSONObject> {
  final ChatListFragment fragment;
  private final String message;

  TopicInfoListener(ChatListFragment fragment, String message) {
    this.fragment = fragment;
    this.message = message;
  }

  @Override
  public final void onResponse(JSONObject result) {
    Logger.logDebug(fragment.context, "get topic info request success");
    Logger.log(result.toString());

    try {
      boolean status = result.getBoolean("status");
      int errorCode = result.getInt("errorCode");
      if (status && errorCode == 0) {
        TopicEntity entity = JsonParser.parseTopic(result);
        JSONObject data = result.getJSONObject("data");
        // For group topics, the pathSub is broadcast as message type 21 through the fragment.
        if (TextUtils.equals(entity.getType(), "group")) {
          fragment.broadcastMessage(21, data.getString("pathSub"));
        }
        // Marked unread whoever the sender was, and timed with the device's current clock.
        entity.setUnread(true);
        entity.setTime(AppUtils.formatIsoDate(System.currentTimeMillis()));
        entity.setLastMessage(message);
        // Inserted at index 0 rather than sorted; the adapter shows the same list, so notifying it
        // is enough.
        fragment.topics.add(0, entity);
        fragment.adapter.notifyDataSetChanged();
      }
    } catch(JSONException e) {
      e.printStackTrace();
    }
  }
}
