/*
 * Handles a successful topic-info response. When status is true and errorCode is 0, it parses the
 * topic into the fragment, sets the input hint, marks the topic ready, caches the topic and
 * records it as the last topic, then starts the avatar, member-list and cached-history loads. Any
 * other status or code leaves the fragment unchanged, and a missing field throws JSONException,
 * which is only printed.
 */
package com.torderio.android.chat;

import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class TopicInfoResponseListener implements Response.Listener {

    final ConversationFragment fragment;

    TopicInfoResponseListener(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object = (JSONObject) response;
        handleTopicInfo(object);
    }

    private void handleTopicInfo(JSONObject response) {
        Logger.info(fragment.context, "get topic info success");
        Logger.debug(fragment.context, response.toString());

        try {
            boolean status = response.getBoolean("status");
            int code = response.getInt("errorCode");

            if (status && code == 0) {
                //prepare topic
                fragment.topic = JsonParser.parseTopic(response);
                // currentAliasId picks the hint: with an alias the chatting_as string is used,
                // otherwise write_a_message, and both are formatted with the alias name.
                fragment.currentAliasId = fragment.topic.getAliasId();

                if (fragment.currentAliasId != null) {
                    fragment.inputField.setHint(String.format(fragment.daoManager.getStringByKey("chatting_as",
                            fragment.userId), fragment.topic.getAliasName()));
                } else {
                    fragment.inputField.setHint(String.format(fragment.daoManager
                                    .getStringByKey("write_a_message", fragment.userId),
                            fragment.topic.getAliasName()));
                }
                // The topic is marked ready only after fragment.topic holds the newly parsed topic.
                fragment.markTopicReady();

                fragment.conversationManager.addTopicToDB(fragment.topic);
                fragment.preferences.setLastTopicId(fragment.topic.getTopicId());

                //load topic avatar
                fragment.avatarImage.setImageUrl(fragment.topic.getImage(), RequestManager
                        .getImageLoader());

                //prepare user list
                fragment.loadTopicUsers(fragment.topicId);

                //load chat history
                fragment.loadCachedHistory(fragment.historyOffset);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
