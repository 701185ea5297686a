/*
 * Handles a failed translation request: it prints the error and shows a short "Translate error"
 * toast in the item's context, and the row keeps its untranslated text.
 */
package com.torderio.android.chat.item;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class TranslateErrorListener implements Response.ErrorListener {
	final TextMessageItem textItem;

    TranslateErrorListener(TextMessageItem textItem) {
        this.textItem = textItem;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(this.textItem.context, "Translate error", Toast.LENGTH_SHORT).show();
    }
}
