package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatService$SubscribeAllListener implements IMqttActionListener {

    private final Subscription.SubscribeTopic topic;
    final ChatService$SubscribeAllTask subscribeAllTask;

    ChatService$SubscribeAllListener(ChatService$SubscribeAllTask subcribeAllTask, Subscription.SubscribeTopic topic) {
    	this.subscribeAllTask = subcribeAllTask;
    	this.topic = topic;
    }

    @Override
    public void onSuccess(IMqttToken token) {
    	subscribeAllTask.connectContinuation.chatService.subscribedTopics.add(topic.topicName);
    }

    @Override
    public void onFailure(IMqttToken arg0, Throwable arg1) {}
}
