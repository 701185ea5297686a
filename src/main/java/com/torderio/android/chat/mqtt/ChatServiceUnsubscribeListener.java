/*
 * Removes a topic from the service's subscribedTopics once the unsubscribe succeeds, so a later
 * MSG_SUBSCRIBE for it goes through again. A failed unsubscribe leaves the topic recorded.
 */
package com.torderio.android.chat.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatServiceUnsubscribeListener implements IMqttActionListener {

    private final String topic;
    final ChatServiceMessageReceiver receiver;

    ChatServiceUnsubscribeListener(ChatServiceMessageReceiver receiver, String topic) {
    	this.receiver = receiver;
        this.topic = topic;
    }

    @Override
    public void onSuccess(IMqttToken arg0) {
    	receiver.chatService.subscribedTopics.remove(topic);
    }
    @Override
    public void onFailure(IMqttToken arg0, Throwable arg1) {}
}
