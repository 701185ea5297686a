/*
 * Dispatches the service's broadcast commands by the intent's int extra msgtype, with string
 * arguments in the extras arg1 to arg3. It publishes chat messages and keep-alives, subscribes and
 * unsubscribes topics, records sent and failed messages, and passes received payloads to the
 * service's SDK message handler. The results of MQTT calls come back through listener objects,
 * which reach the service through this receiver's chatService field. Keep-alive and subscribe work
 * is moved to background threads with Task.callInBackground; publish and unsubscribe are started
 * here with listeners.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import bolts.Task;
import com.torderio.android.core.util.AppUtils;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class ChatServiceMessageReceiver extends MainBroadcastReceiver {

	/**
	 * Package-visible so the publish, subscribe, unsubscribe and keep-alive helpers can reach the
	 * service through this receiver.
	 */
	final ChatService chatService;
	
	ChatServiceMessageReceiver(ChatService chatservice) {
		chatService = chatservice;
	}
	
	@Override
	public void handleCallback(Context context, Intent intent) {

        // getExtras returns null for an intent without extras, and the switch below would then
        // throw.
        Bundle bundle = intent.getExtras();

        switch (bundle.getInt("msgtype")) {

            case ChatService.MSG_DISCONNECT:
                Log.d(ChatService.TAG, "MQTT disConnect");
                chatService.disconnectMqtt();
                break;

            case ChatService.MSG_RECONNECT:
                Log.d(ChatService.TAG, "MQTT reConnect: "
                        + bundle.getString("arg1") + "," + bundle.getString("arg2") + "," + bundle.getString("arg3"));
                break;

            case ChatService.MSG_SEND_MESSAGE:
                Log.d(ChatService.TAG, "Sending message: "
                        + bundle.getString("arg1") + " ," + bundle.getString("arg2") + ", " + bundle.getString("arg3"));

                // arg3 is the message id. It travels with the publish listener so that
                // MSG_MESSAGE_SENT or MSG_MESSAGE_SEND_FAILED can name the message.
                String msgId = bundle.getString("arg3");
                MqttMessage message = new MqttMessage();
                // arg1 is the topic and arg2 the text. getBytes uses the platform default charset,
                // which is UTF-8 on Android.
                message.setPayload(bundle.getString("arg2").getBytes());
                // QoS 1 asks for at-least-once delivery. Retained is off, so clients that
                // subscribe later do not get this message when they subscribe.
                message.setQos(1);
                message.setRetained(false);
                try {
                    // A null client and a thrown MqttException both end in MSG_MESSAGE_SEND_FAILED
                    // with the same id, so the sender sees a single failure path.
                    if (chatService.mqttClient != null) {
                        chatService.mqttClient.publish(bundle.getString("arg1"), 
                                message, null, new ChatServicePublishListener(this,msgId));
                    } else {
                        Log.d(ChatService.TAG,"MQTT = null. publish fail");
                        chatService.broadcastMessage(ChatService.MSG_MESSAGE_SEND_FAILED, msgId, null);
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.d(ChatService.TAG,"MqttException");                
                    chatService.broadcastMessage(ChatService.MSG_MESSAGE_SEND_FAILED, msgId, null);
                }
                break;

            case ChatService.MSG_KEEP_ALIVE:
            	// Runs on a background thread; the task checks for a null client itself.
            	Task.callInBackground(new ChatServiceKeepAliveTask(this, bundle));
                break;

            case ChatService.MSG_MESSAGE_SENT:
                Log.d(ChatService.TAG, "MQTT message sent " + bundle.getString("arg1") + "," + bundle.getString("arg2"));                                                
                chatService.markMessageSent(bundle);
                break;

            case ChatService.MSG_MESSAGE_RECEIVED:
                // Received payloads reach the handler only when the package named in this check is
                // installed; otherwise the message is dropped without a log.
                if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                    String topic = bundle.getString("arg1");
                    String payload = bundle.getString("arg2");

                    Log.d(ChatService.TAG, "SDK Message received: " + topic + ", " + payload);

                    // Handle message
                    chatService.sdkMessageHandler.handleMessage(payload);
                }
                break;

            case ChatService.MSG_MESSAGE_SEND_FAILED:
                Log.d(ChatService.TAG, "MQTT message send failed " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
                chatService.markMessageFailed(bundle);
                // A failed send also refetches the subscription, the same step
                // ChatServiceConnectTask takes after a failed connect.
                chatService.fetchSubscription();
                break;

            case ChatService.MSG_SUBSCRIBE:
                Log.d(ChatService.TAG, "MQTT subscribe: " + bundle.getString("arg1"));
                // Skipped when there is no client. The task also skips a topic already in
                // subscribedTopics.
                if (chatService.mqttClient != null) {
                	Task.callInBackground(new ChatServiceSubscribeTask(this, bundle));
                }
                break;

            case ChatService.MSG_UNSUBSCRIBE:
                Log.d(ChatService.TAG,"MQTT unSubscribe: " + bundle.getString("arg1"));
                try {
                    if (chatService.mqttClient != null) {
                        String topic = bundle.getString("arg1");
                        // Only topics recorded as subscribed are unsubscribed. The listener
                        // removes the topic from the set once the unsubscribe succeeds.
                        if (chatService.subscribedTopics.contains(topic)) {
                            chatService.mqttClient.unsubscribe(topic, null, new ChatServiceUnsubscribeListener(this, topic));
                        }
                    }
                } catch (MqttException e){
                    e.printStackTrace();
                }
                break;

            case ChatService.MSG_STOP:
                Log.d(ChatService.TAG, "MQTT stop");
                chatService.shutdown();
                break;

            default:
                break;
        }
    }
}
