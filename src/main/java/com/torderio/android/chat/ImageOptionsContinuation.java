/*
 * Turns the image bounds read from a URI into a new ImageMessage via createImageMessage and stores
 * it in the shared Capture, where later steps in the same chain read it.
 */
package com.torderio.android.chat;

import android.graphics.BitmapFactory;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

final class ImageOptionsContinuation implements Continuation<BitmapFactory.Options, Object> {

    final ConversationFragment fragment;
    private final Capture completer;

    ImageOptionsContinuation(ConversationFragment fragment, Capture completer) {
        this.fragment = fragment;
        this.completer = completer;
    }

    @Override
    public Object then(Task<BitmapFactory.Options> task) throws Exception {
        BitmapFactory.Options options = task.getResult();
        ImageMessage message = fragment.createImageMessage(options);
        // Returns null because the message travels through the Capture, not through the task
        // result.
        completer.set(message);
        return null;
    }

}
