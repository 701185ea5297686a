/*
 * Handles a failed topic-info request made for an unknown topic by only logging it; the topic list
 * is left unchanged and nothing is retried.
 */
package com.torderio.android.chat;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;
import com.android.volley.VolleyError;

final class TopicInfoErrorListener implements Response.ErrorListener {
  final ChatListFragment fragment;

  TopicInfoErrorListener(ChatListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onErrorResponse(VolleyError error) {
    Logger.logDebug(fragment.context, "get topic info request error");
    error.printStackTrace();
  }
}
