package com.torderio.android.chat.mqtt;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class ChatService$ErrorResponseListener implements Response.ErrorListener {

    final ChatService chatService;

    ChatService$ErrorResponseListener(ChatService chatService) {
        this.chatService = chatService;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
