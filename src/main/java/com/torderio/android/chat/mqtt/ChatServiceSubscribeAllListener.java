/*
 * Adds one topic of a subscribe-all pass to the service's subscribedTopics once its subscribe
 * succeeds, so later passes and the subscription response listener skip it. A failed subscribe
 * records nothing, which leaves the topic open to the next pass.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatServiceSubscribeAllListener implements IMqttActionListener {

    private final Subscription.SubscribeTopic topic;
    final ChatServiceSubscribeAllTask subscribeAllTask;

    ChatServiceSubscribeAllListener(ChatServiceSubscribeAllTask subscribeAllTask, Subscription.SubscribeTopic topic) {
    	this.subscribeAllTask = subscribeAllTask;
    	this.topic = topic;
    }

    @Override
    public void onSuccess(IMqttToken token) {
    	subscribeAllTask.connectContinuation.chatService.subscribedTopics.add(topic.topicName);
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {}
}
