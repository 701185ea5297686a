/*
 * Handles a successful chat-history response. It logs the payload, hides the load-more spinner
 * when a load-more is in progress, then gives the JSON and the newer flag to displayChatHistory.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

final class ChatHistoryResponseListener implements Response.Listener {

    final ConversationFragment fragment;
    /** Whether this page follows the newest cached message: it goes below and into the cache. */
    private final boolean newer;

    ChatHistoryResponseListener(ConversationFragment fragment, boolean newer) {
        this.fragment = fragment;
        this.newer = newer;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object = (JSONObject) response;
        handleChatHistory(object);
    }

    private void handleChatHistory(JSONObject response) {
        Logger.info(fragment.context, "get chat history success");
        Logger.debug(fragment.context, response.toString());

        // The spinner is hidden before the page is rendered, and only while loadingMore is set;
        // loadingMore itself is not cleared here.
        if (fragment.loadingMore) {
            fragment.loadMoreProgress.setVisibility(View.GONE);
        }

        fragment.displayChatHistory(response, newer);
    }

}
