/*
 * Starts the chat service with a start action whenever this receiver gets a broadcast, without
 * checking which broadcast arrived.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// start MQTT service
		Intent startServiceIntent = new Intent(context, ChatService.class);
		startServiceIntent.setAction("com.ralbetec.torderio.ACTION_START");
		context.startService(startServiceIntent);
	}
}
