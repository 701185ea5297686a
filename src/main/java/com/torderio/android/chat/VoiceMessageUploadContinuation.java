/*
 * Passes the server response string from the finished voice upload, together with the VoiceMessage
 * fixed at construction, to handleVoiceUploadResponse.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.VoiceMessage;
import bolts.Continuation;
import bolts.Task;

final class VoiceMessageUploadContinuation implements Continuation {

    final ConversationFragment fragment;
    private final VoiceMessage message;

    VoiceMessageUploadContinuation(ConversationFragment fragment, VoiceMessage message) {
        this.fragment = fragment;
        this.message = message;
    }

    @Override
    public Object then(Task task) throws Exception {
        // The raw Task is used as a Task<String>, so the preceding step must yield the upload
        // response string.
        return sendVoiceMessage(task);
    }

    private Void sendVoiceMessage(Task<String> task) throws Exception {
        String response = task.getResult();
        fragment.handleVoiceUploadResponse(response, message);
        return null;
    }

}
