/*
 * Error listener for the translation-log request: it only prints the stack trace, so a failed log
 * never reaches the user.
 */
package com.torderio.android.chat.item;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class SilentErrorListener implements Response.ErrorListener {
	final TextMessageItem textItem;

    SilentErrorListener(TextMessageItem textItem) {
        this.textItem = textItem;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
