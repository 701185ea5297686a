/*
 * Applies a translation response to the tapped row and then records the translation. The
 * translated text replaces the message's text and the target view's content, drawn in getView's
 * sender-name format when showSender is set. The item's language and text fields are then sent to
 * logTranslation, whose listeners only log the outcome.
 */
package com.torderio.android.chat.item;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.CustomTypeFaceSpan;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TranslateResponseListener implements Response.Listener<JSONObject> {
	final TextMessageItem textItem;
	private final boolean showSender;
	private final TextView targetView;

    TranslateResponseListener(TextMessageItem textItem, boolean showSender, TextView messageView) {
        this.textItem = textItem;
		this.showSender = showSender;
		this.targetView = messageView;
    }

    @Override
    public void onResponse(JSONObject res) {
        handleTranslateResponse(res);
    }
    
    private void handleTranslateResponse(JSONObject response) {

        Log.d(TextMessageItem.TAG, response.toString());
        // The expected shape is data.translations[0].translatedText. If any part is missing, the
        // exception is only printed, and neither the message, the view nor the log is touched.
        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray translations = data.getJSONArray("translations");
            JSONObject translation = translations.getJSONObject(0);
            String translatedText = translation.getString("translatedText");

            textItem.translatedText = translatedText;
            // Overwriting the shared message makes later binds, getMessage and later taps use the
            // translated text.
            textItem.textMessage.setText(textItem.translatedText);
            if (showSender) {
                int messageColor;
                if (textItem.textMessage.getTextColor().contains("#")) {
                    messageColor = Color.parseColor(textItem.textMessage.getTextColor());
                } else {
                    messageColor = ChatColors.parseColor(textItem.textMessage.getTextColor());
                }
                // Uses the same spans as getView: "Ann: Hola" has its colon at index 3, so [0,3)
                // gets textColor in bold and [4,9) gets the message color.
                String text = textItem.textMessage.getFromUserName() + ": " + textItem.translatedText;

                SpannableString styledText=  new SpannableString(text);
                styledText.setSpan(new ForegroundColorSpan(textItem.textColor), 0, text.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.indexOf(":"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                styledText.setSpan(new ForegroundColorSpan(messageColor), text.indexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                targetView.setText(styledText);
            } else {
                targetView.setText(textItem.translatedText);
            }

            // Sends originalText and targetLanguage from the latest bind together with
            // detectedLanguage from the detect response; success is only logged and failure only
            // printed.
            textItem.translationManager.logTranslation(textItem.detectedLanguage, textItem.targetLanguage, textItem.originalText, textItem.translatedText,
            		textItem.createLogResponseListener(), textItem.createSilentErrorListener());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
