package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import java.util.concurrent.Callable;

final class ChatService$SubscribeAllTask implements Callable<Object> {
	final ChatService$ConnectContinuation connectContinuation;
	private final Subscription subscription;
    
    ChatService$SubscribeAllTask(ChatService$ConnectContinuation connectContinuation, Subscription subscription) {
    	this.connectContinuation = connectContinuation;
        this.subscription = subscription;
    }

	@Override
	public Object call() throws Exception {
		for (Subscription.SubscribeTopic topic: subscription.topics) {
            if (connectContinuation.chatService.isMqttConnected() && connectContinuation.chatService.mqttClient != null && !connectContinuation.chatService.subscribedTopics.contains(topic.topicName)) {
            	connectContinuation.chatService.mqttClient.subscribe(topic.topicName, topic.qos, null, new ChatService$SubscribeAllListener(this,topic));
            }
        }
		return null;
	}
	
}
