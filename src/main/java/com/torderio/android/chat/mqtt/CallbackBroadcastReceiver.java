/*
 * Base receiver that passes every broadcast it receives, with its context and intent, to the
 * subclass's handleCallback.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CallbackBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		handleCallback(context, intent);
	}

	public abstract void handleCallback(Context context, Intent intent);
}
