/*
 * Subscribes the service's MQTT client to the topic in the bundle's arg1 at QoS 1, unless
 * subscribedTopics already holds it. ChatServiceSubscribeListener records the topic once the
 * subscribe succeeds.
 */
package com.torderio.android.chat.mqtt;

import android.os.Bundle;

import java.util.concurrent.Callable;

final class ChatServiceSubscribeTask implements Callable<Object> {
	
	private final Bundle bundle;
	final ChatServiceMessageReceiver receiver;
    
    ChatServiceSubscribeTask(ChatServiceMessageReceiver receiver, Bundle bundle) {
    	this.receiver = receiver;
        this.bundle = bundle;
    }
    
    @Override
    public Object call() throws Exception {
        String topic = bundle.getString("arg1");
        if (!receiver.chatService.subscribedTopics.contains(topic)) {
        	receiver.chatService.mqttClient.subscribe(topic, 
                    1, null, new ChatServiceSubscribeListener(this, topic));
        }
        return null;
    }
}
