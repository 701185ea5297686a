/*
 * Writes the response of the translation-log request to the debug log under TextMessageItem's tag
 * and does nothing else; the stored item reference is never read.
 */
package com.torderio.android.chat.item;

import android.util.Log;

import com.android.volley.Response;

import org.json.JSONObject;

final class LogResponseListener implements Response.Listener<JSONObject> {
	final TextMessageItem textItem;

    LogResponseListener(TextMessageItem textItem) {
        this.textItem = textItem;
    }

    @Override
    public void onResponse(JSONObject res) {
    	logResponse(res);
    }
    
    private static void logResponse(JSONObject response) {
        Log.d(TextMessageItem.TAG, response.toString());
    }
}
