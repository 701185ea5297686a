/*
 * Subscribes the service's MQTT client to every topic of a subscription, each at that topic's own
 * QoS, skipping topics already in subscribedTopics. Each subscribe is asynchronous, and its
 * ChatServiceSubscribeAllListener records the topic only on success.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import java.util.concurrent.Callable;

final class ChatServiceSubscribeAllTask implements Callable<Object> {
	final ChatServiceConnectContinuation connectContinuation;
	private final Subscription subscription;
    
    ChatServiceSubscribeAllTask(ChatServiceConnectContinuation connectContinuation, Subscription subscription) {
    	this.connectContinuation = connectContinuation;
        this.subscription = subscription;
    }

	@Override
	public Object call() throws Exception {
		for (Subscription.SubscribeTopic topic: subscription.topics) {
            // The connection and client are checked for each topic, so if the connection drops
            // during the loop the remaining topics are skipped.
            if (connectContinuation.chatService.isMqttConnected() && connectContinuation.chatService.mqttClient != null && !connectContinuation.chatService.subscribedTopics.contains(topic.topicName)) {
            	connectContinuation.chatService.mqttClient.subscribe(topic.topicName, topic.qos, null, new ChatServiceSubscribeAllListener(this,topic));
            }
        }
		return null;
	}
	
}
