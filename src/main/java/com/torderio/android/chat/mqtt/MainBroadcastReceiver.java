/*
 * Adds an abstract layer that re-declares handleCallback, so concrete subclasses must still
 * implement it.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;

public abstract class MainBroadcastReceiver extends CallbackBroadcastReceiver {

	@Override
	public abstract void handleCallback(Context context, Intent intent);

}
