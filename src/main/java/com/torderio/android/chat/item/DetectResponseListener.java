/*
 * Receives the language-detection response for a tapped message and starts the translation
 * request. The first detected language is stored on the item. The item's factories then supply the
 * translate listeners, which get the same target view and sender flag so they can redraw that row.
 */
package com.torderio.android.chat.item;

import android.util.Log;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DetectResponseListener implements Response.Listener<JSONObject> {
	final TextMessageItem textItem;
	private final TextView targetView;
	private final boolean showSender;

    DetectResponseListener(TextMessageItem textItem, TextView messageView, boolean showUsername) {
        this.textItem = textItem;
		this.targetView = messageView;
		this.showSender = showUsername;
    }

    @Override
    public void onResponse(JSONObject response) {
    	handleDetectResponse(response);
    }
    
    private void handleDetectResponse(JSONObject response) {

        Log.d(TextMessageItem.TAG, response.toString());
        // The expected shape is data.detections[0][0].language. If any level is missing, the
        // exception is only printed, detectedLanguage keeps its previous value and no translation
        // is requested.
        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray detections = data.getJSONArray("detections");
            JSONArray subArray = detections.getJSONArray(0);
            JSONObject language = subArray.getJSONObject(0);
            textItem.detectedLanguage = language.getString("language");
            // Translation reads textMessage's current text again rather than the text that was
            // sent for detection.
            textItem.translationManager.translate(TextMessageItem.TAG, textItem.textMessage.getText(), textItem.createTranslateResponseListener(targetView, showSender), textItem.createTranslateErrorListener());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
