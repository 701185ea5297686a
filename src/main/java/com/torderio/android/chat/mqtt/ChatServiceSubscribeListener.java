/*
 * Adds a single topic to the service's subscribedTopics when its subscribe succeeds. This lets the
 * subscribe and unsubscribe cases of ChatServiceMessageReceiver see it; a failure leaves the set
 * unchanged.
 */
package com.torderio.android.chat.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatServiceSubscribeListener implements IMqttActionListener {

    private final String topic;
    final ChatServiceSubscribeTask subscribeTask;

    ChatServiceSubscribeListener(ChatServiceSubscribeTask subscribeTask, String topic) {
    	this.subscribeTask = subscribeTask;
        this.topic = topic;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
    	subscribeTask.receiver.chatService.subscribedTopics.add(topic);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
    }
}
