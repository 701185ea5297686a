package com.torderio.android.chat.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatService$SubscribeListener implements IMqttActionListener {

    private final String topic;
    final ChatService$SubscribeTask subscribeTask;

    ChatService$SubscribeListener(ChatService$SubscribeTask subscribeTask, String topic) {
    	this.subscribeTask = subscribeTask;
        this.topic = topic;
    }

    @Override
    public void onSuccess(IMqttToken arg0) {
    	subscribeTask.receiver.chatService.subscribedTopics.add(topic);
    }

    @Override
    public void onFailure(IMqttToken arg0, Throwable arg1) {
    }
}
