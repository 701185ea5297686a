/*
 * Runs an MQTT connect with the given options and blocks its thread until the connect completes;
 * ChatServiceConnectListener handles success. Connect failures become retries. A connect already
 * in progress is only logged. Any other MqttException drops the client, counts a retry, and either
 * refetches the subscription at once or schedules a reconnect.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import com.torderio.android.chat.model.Subscription;
import bolts.Task;

import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

final class ChatServiceConnectTask implements Callable {
	
	final ChatService chatService;
	private final MqttConnectOptions options;
    private final Subscription subscription;
    
    ChatServiceConnectTask(ChatService chatService, MqttConnectOptions options, Subscription subscription) {
    	this.chatService = chatService;
        this.options = options;
        this.subscription = subscription;
    }

    @Override
    public Object call() throws Exception {
        return connectInBackground();
    }

    private Task<Void> connectInBackground() throws Exception {
        try {
        	chatService.mqttClient.connect(options, null, new ChatServiceConnectListener(this, subscription)).waitForCompletion();
        } catch (MqttException e) {
        	// Cleared on every connect error, so after the next successful connect
        	// ChatServiceSubscribeAllTask finds no topic recorded and subscribes to all of them.
        	chatService.subscribedTopics.clear();
            switch (e.getReasonCode()) {
                // Another connect is already running, so the client is kept and no retry is
                // counted.
                case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
                    Log.e(ChatService.TAG, "g " + e.getMessage());
                    break;
                default:
                    e.printStackTrace();
                    Log.e(ChatService.TAG, "f " + e.getMessage());
                    // With the client null, later senders see no client: the receiver's send path
                    // reports MSG_MESSAGE_SEND_FAILED and the keep-alive skips publishing.
                    chatService.mqttClient = null;
                    chatService.retryCount++;

                    // Example: retryCount goes from 0 to 1 on the first failure, so failures 1 to
                    // 9 refetch at once; the tenth failure makes it 10 and schedules a reconnect
                    // instead.
                    if (chatService.retryCount < 10) {
                    	chatService.fetchSubscription();
                    } else {
                    	chatService.scheduleReconnect();
                    }

                    break;
            }
        }
        return null;
    }

}
