/*
 * Volley error listener that only prints the error's stack trace. A failed request causes no retry
 * and no change to the service's state.
 */
package com.torderio.android.chat.mqtt;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ChatServiceErrorResponseListener implements Response.ErrorListener {

    final ChatService chatService;

    ChatServiceErrorResponseListener(ChatService chatService) {
        this.chatService = chatService;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
