/*
 * Handles a failed language-detection request for a tapped message: it prints the error and shows
 * a short "Translate error" toast in the item's context, and no translation is then requested.
 */
package com.torderio.android.chat.item;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class DetectErrorListener implements Response.ErrorListener {
	final TextMessageItem textItem;

    DetectErrorListener(TextMessageItem textItem) {
        this.textItem = textItem;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(this.textItem.context, "Translate error", Toast.LENGTH_SHORT).show();
    }
}
