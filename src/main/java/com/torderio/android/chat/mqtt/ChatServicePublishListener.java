/*
 * Turns the outcome of one asynchronous publish into a service broadcast carrying the message id.
 * Success sends MSG_MESSAGE_SENT. Failure sends MSG_MESSAGE_SEND_FAILED, the same type the
 * receiver sends when there is no client or publish throws.
 */
package com.torderio.android.chat.mqtt;

import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class ChatServicePublishListener implements IMqttActionListener {

    private final String msgId;
    final ChatServiceMessageReceiver receiver;

    ChatServicePublishListener(ChatServiceMessageReceiver receiver, String msgId) {
    	this.receiver = receiver;
        this.msgId = msgId;
    }

    @Override
    public void onSuccess(IMqttToken iMqttToken) {
    	receiver.chatService.broadcastMessage(ChatService.MSG_MESSAGE_SENT, msgId, null);
    }

    @Override
    public void onFailure(IMqttToken iMqttToken, Throwable e) {
        Log.d(ChatService.TAG, "Publish fail onFailure");
        receiver.chatService.broadcastMessage(ChatService.MSG_MESSAGE_SEND_FAILED, msgId, null);
    }
}
