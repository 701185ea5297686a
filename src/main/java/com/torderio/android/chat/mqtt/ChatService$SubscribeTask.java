package com.torderio.android.chat.mqtt;

import android.os.Bundle;

import java.util.concurrent.Callable;

final class ChatService$SubscribeTask implements Callable<Object> {
	
	private final Bundle bundle;
	final ChatService$MessageReceiver receiver;
    
    ChatService$SubscribeTask(ChatService$MessageReceiver receiver, Bundle bundle) {
    	this.receiver = receiver;
        this.bundle = bundle;
    }
    
    @Override
    public Object call() throws Exception {
        String topic = bundle.getString("arg1");
        if (!receiver.chatService.subscribedTopics.contains(topic)) {
        	receiver.chatService.mqttClient.subscribe(topic, 
                    1, null, new ChatService$SubscribeListener(this, topic));
        }
        return null;
    }
}
