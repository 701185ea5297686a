/*
 * Routes MQTT broadcasts to the open ConversationFragment by the integer msgtype extra. Send
 * acknowledgements and failures update message status. An unsubscribe for the current topic closes
 * the conversation, and connection-state codes show a colored banner. Incoming payloads are parsed
 * as JSON and dropped until the fragment's topicReady flag is set. Membership events become
 * TextItems, read receipts can show a seen marker, and other messages for the open topic go to
 * handleIncomingMessage; the message, read and unsubscribe paths all read fragment.topic.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torderio.android.chat.item.TextItem;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.util.ChatColors;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatBroadcastReceiver extends MainBroadcastReceiver {

    final ConversationFragment fragment;

    ChatBroadcastReceiver(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleCallback(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Codes not listed in the switch are ignored; getInt returns 0 for a missing msgtype, and
        // no case matches 0.
        int code = bundle.getInt("msgtype");

        switch (code) {
            case 14:
                // For code 14, arg1 carries the message id that markMessageSent uses to find the
                // message.
                String clientId = bundle.getString("arg1");
                Logger.debug(context, "MQTT message sent " + clientId);
                fragment.markMessageSent(clientId);
                break;
            // Only an unsubscribe for the open topic posts LeaveGroupEvent and calls dismiss(); all
            // other unsubscribes are just logged. fragment.topic must be non-null here.
            case 22:
                String action = bundle.getString("arg1");
                String topic = bundle.getString("arg2");

                Logger.debug(context, "MQTT unsubscribe " + action + ", " + topic);
                if (TextUtils.equals(topic, fragment.topic.getTopicId())) {
                    //raise event
                    EventBus.getDefault().post(new Event.LeaveGroupEvent(fragment.topic));

                    //close now
                    fragment.dismiss();
                }
                break;
            // The banner cases (10, 12, 20, 9) do nothing when titleContainer is null. Only 10 and
            // 12 also call hideTitleLater.
            case 10:
                if (fragment.titleContainer != null) {
                    // Banner text is a localized string looked up for the current user.
                    fragment.titleView.setText(fragment.daoManager.getStringByKey("chat_connected", fragment.userId));
                    fragment.titleContainer.setVisibility(View.VISIBLE);
                    fragment.titleContainer.setBackgroundColor(ChatColors.parseColor(ChatColors.GREEN));
                    fragment.hideTitleLater();
                }
                break;
            case 13:
                //just accept messages when topic ready
                if (!fragment.topicReady) {
                    return;
                }
                // arg2 holds the raw JSON payload, and only envelopes whose top-level type is
                // MESSAGE are handled; any other type falls through without effect.
                String body = bundle.getString("arg2");

                try {
                    // A malformed body or any missing required key throws JSONException, which
                    // abandons this payload and is only printed.
                    JSONObject root = new JSONObject(body);

                    if (TextUtils.equals(root.getString("type"), "MESSAGE")) {
                        JSONObject data = root.getJSONObject("data");
                        String topicId = data.getString("topicId");
                        String type = data.getString("type");

                        // These membership events are matched without regard to case and are added
                        // without comparing topicId, so they are shown whatever topic they name.
                        if (type.equalsIgnoreCase("add_user")
                                || type.equalsIgnoreCase("kick_user")
                                || type.equalsIgnoreCase("left")) {
                            TextMessage message = new TextMessage();
                            message.setText(data.getString("text"));
                            message.setTimestamp(data.getString("timestamp"));
                            message.setType(type);
                            // messageId is optional for membership events and is copied only when
                            // present.
                            if (data.has("messageId")) {
                                message.setMessageId(
                                        data.getString("messageId"));
                            }

                            TextItem item = new TextItem(context, message);
                            fragment.addMessage(item, false);
                        } else if (type.equalsIgnoreCase("read")) {
                            if (TextUtils.equals(topicId, fragment.topic.getTopicId())) {
                                String readId = data.getString("read_messageId");
                                Logger.debug(context, "read=" + readId +
                                        ", last=" + fragment.newestMessageId);

                                // A receipt counts only when it names the newest message here;
                                // with newestMessageId "m9", a receipt for "m7" is ignored.
                                if (TextUtils.equals(readId, fragment.newestMessageId)) {

                                    JSONObject from = data
                                            .getJSONObject("from");
                                    final String id;
                                    // aliasId takes precedence over userId, so in anonymous topics
                                    // the reader is identified by alias.
                                    if (from.has("aliasId")) {
                                        id = from.getString("aliasId");
                                    } else {
                                        id = from.getString("userId");
                                    }
                                    String fullname = from
                                            .getString("fullname");

                                    // In normal topics the reader is compared with the current
                                    // user id, and in anonymous ones with the topic's alias id, so
                                    // the user's own receipt does not add a seen marker.
                                    if (fragment.topic.getAliasId() == null) {
                                        //non-anonymous topic
                                        if (!TextUtils.equals(id, fragment.currentUserId)) {
                                            //mark seen by user
                                            fragment.showSeenMarker(fullname);
                                        }
                                    } else {
                                        //anonymous topic
                                        if (!TextUtils.equals(id, fragment.topic.getAliasId())) {
                                            //mark seen by user
                                            fragment.showSeenMarker(fullname);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (TextUtils.equals(topicId, fragment.topic.getTopicId())) {
                                // Messages of any other type for the open topic go to
                                // handleIncomingMessage as the data object; those naming another
                                // topic are dropped.
                                fragment.handleIncomingMessage(data);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 12:
                if (fragment.titleContainer != null) {
                    fragment.titleView.setText(fragment.daoManager
                            .getStringByKey("connection_lost", fragment.userId));
                    fragment.titleContainer.setVisibility(View.VISIBLE);
                    fragment.titleContainer.setBackgroundColor(ChatColors.parseColor(ChatColors.RED));
                    fragment.hideTitleLater();
                }
                break;
            case 18:
                // Code 18 passes the whole bundle, so markMessageFailed reads the message id from
                // it.
                fragment.markMessageFailed(bundle);
                break;
            case 20:
                if (fragment.titleContainer != null) {
                    fragment.titleView.setText(fragment.daoManager
                            .getStringByKey("no_internet_connection", fragment.userId));
                    fragment.titleContainer.setVisibility(View.VISIBLE);
                    fragment.titleContainer.setBackgroundColor(ChatColors.parseColor(ChatColors.RED));
                }
                break;
            case 9:
                if (fragment.titleContainer != null) {
                    fragment.titleView.setText(fragment.daoManager
                            .getStringByKey("connecting", fragment.userId));
                    fragment.titleContainer.setVisibility(View.VISIBLE);
                    fragment.titleContainer.setBackgroundColor(ChatColors.parseColor(ChatColors.ORANGE));
                }
                break;
        }
    }

}
