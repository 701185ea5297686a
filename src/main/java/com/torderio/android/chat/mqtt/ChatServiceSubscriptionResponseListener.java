/*
 * Handles the JSON reply of the subscription request and decides what happens to its topics. A
 * reply counts only when status is true and errorCode is 0; any other reply is ignored. When the
 * package named in the check is installed, every topic is broadcast as MSG_SUBSCRIBE and nothing
 * else happens. Otherwise a disconnected service connects with the parsed subscription, and a
 * connected one broadcasts MSG_SUBSCRIBE only for topics not yet in subscribedTopics.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatServiceSubscriptionResponseListener implements Response.Listener<JSONObject>{

	final ChatService chatService;
	
	ChatServiceSubscriptionResponseListener(ChatService chatService) {
		this.chatService = chatService;
	}
	
	@Override
	public void onResponse(JSONObject response) {
		handleSubscriptionResponse(response);
	}
	
	private void handleSubscriptionResponse(JSONObject jobj) {
		// the response carries broker credentials, so its content is not logged
		Log.d(ChatService.TAG, "Subscription response received");
        try {
            // getBoolean and getInt throw JSONException when the key is missing or has the wrong
            // type. The catch below only prints it, so such a reply changes nothing.
            boolean status = jobj.getBoolean("status");
            int errorCode = jobj.getInt("errorCode");
            if (status && errorCode == 0) {
                Subscription subscription = JsonParser.parseSubscription(jobj);

                if (AppUtils.isPackageInstalled(chatService.context, "com.ralbetec.torderio")) {
                    for (Subscription.SubscribeTopic topic: subscription.topics) {
                        chatService.broadcastMessage(ChatService.MSG_SUBSCRIBE, topic.topicName, null);
                    }
                    return;
                }

                if (!chatService.isMqttConnected()) {
                    chatService.connect(subscription);
                } else {
                    for (Subscription.SubscribeTopic topic: subscription.topics) {
                        if (!chatService.subscribedTopics.contains(topic.topicName)) {
                        	chatService.broadcastMessage(ChatService.MSG_SUBSCRIBE, topic.topicName, null);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

}
