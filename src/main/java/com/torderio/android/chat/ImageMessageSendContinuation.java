/*
 * Takes the server response string from the finished upload task and passes it, together with the
 * ImageMessage held in the shared Capture, to handleImageUploadResponse.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

final class ImageMessageSendContinuation implements Continuation {

    final ConversationFragment fragment;
    private final Capture completer;

    ImageMessageSendContinuation(ConversationFragment fragment, Capture completer) {
        this.fragment = fragment;
        this.completer = completer;
    }

    @Override
    public Object then(Task task) throws Exception {
        // The raw Task is cast to Task<String>, so the preceding step must yield the upload
        // response string.
        return sendImageMessage((Task<String>) task);
    }

    private Void sendImageMessage(Task<String> task) throws Exception {
        String response = task.getResult();
        fragment.handleImageUploadResponse(response, (ImageMessage) completer.get());
        return null;
    }

}
