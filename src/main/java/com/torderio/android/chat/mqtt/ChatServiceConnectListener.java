/*
 * Handles the result of the asynchronous MQTT connect that ChatServiceConnectTask starts. On
 * success it broadcasts MSG_CONNECTED, installs a new ConnectionCallback of the service on the
 * client, cancels any pending reconnect and calls publishWill with the subscription.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatServiceConnectListener implements IMqttActionListener {

    private final Subscription subscription;
    final ChatServiceConnectTask connectTask;

    ChatServiceConnectListener(ChatServiceConnectTask connectTask, Subscription subscription) {
    	this.connectTask = connectTask;
        this.subscription = subscription;
    }

    @Override
    public void onSuccess(IMqttToken iMqttToken) {
    	connectTask.chatService.broadcastMessage(ChatService.MSG_CONNECTED, null, null);
        connectTask.chatService.mqttClient.setCallback(connectTask.chatService.new ConnectionCallback());
        // Zeroed so that a later run of failures again gets nine immediate refetches before
        // ChatServiceConnectTask falls back to scheduleReconnect.
        connectTask.chatService.retryCount = 0;
        connectTask.chatService.cancelReconnect();
        connectTask.chatService.publishWill(subscription);
    }

    @Override
    public void onFailure(IMqttToken iMqttToken, Throwable e) {}
}
