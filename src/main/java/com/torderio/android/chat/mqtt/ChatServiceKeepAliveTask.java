/*
 * Publishes a keep-alive on a background thread. The topic is the bundle's arg1 and the payload is
 * arg2 with every "offline" replaced by "online", sent at QoS 1.
 */
package com.torderio.android.chat.mqtt;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class ChatServiceKeepAliveTask implements Callable<Object> {
	
	final ChatServiceMessageReceiver receiver;
	private final Bundle bundle;
    
	ChatServiceKeepAliveTask(ChatServiceMessageReceiver receiver, Bundle bundle) {
    	this.receiver = receiver;
        this.bundle = bundle;
    }
	
	@Override
    public Object call() throws Exception {
        // Example: an arg2 of "user offline" becomes "user online". A null arg2 throws here,
        // before anything is sent.
        String payload = bundle.getString("arg2").replace("offline", "online");
        Log.d(ChatService.TAG, "Sending keep alive to: " + bundle.getString("arg1") + " with " + payload);
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(payload.getBytes());
            message.setQos(1);
            // The client is null after a failed connect; in that case nothing is sent and no
            // failure is reported.
            if (receiver.chatService.mqttClient != null) {
            	receiver.chatService.mqttClient.publish(bundle.getString("arg1"), message);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return null;
    }
}
