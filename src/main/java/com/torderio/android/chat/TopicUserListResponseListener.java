/*
 * Parses the topic's member list from the response into fragment.topicUsers, saves it under the
 * topicId given at construction, then calls resolveFriend once the list is stored.
 */
package com.torderio.android.chat;

import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

final class TopicUserListResponseListener implements Response.Listener {

    final ConversationFragment fragment;
    private final String topicId;

    TopicUserListResponseListener(ConversationFragment fragment, String topicId) {
        this.fragment = fragment;
        this.topicId = topicId;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object = (JSONObject) response;
        handleTopicUserList(object);
    }

    private void handleTopicUserList(JSONObject response) {
        Logger.info(fragment.context, "get list user chat success");
        Logger.debug(response.toString());

        // Each response replaces the previous list rather than merging into it.
        fragment.topicUsers = JsonParser.parseUserEntities(response);
        fragment.conversationManager.saveTopicUserList(topicId, fragment.topicUsers);

        fragment.resolveFriend();
    }

}
