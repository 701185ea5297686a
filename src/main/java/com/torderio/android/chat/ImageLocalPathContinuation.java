/*
 * Once a bitmap is decoded, attaches it and a file name built from the URI to the pending
 * ImageMessage in the shared Capture, persists the update and redraws the chat list. The Capture
 * must already hold an ImageMessage, such as the one ImageOptionsContinuation stores.
 */
package com.torderio.android.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppUtils;

final class ImageLocalPathContinuation implements Continuation<Bitmap, Object> {

    final ConversationFragment fragment;
    private final Capture completer;
    private final Uri uri;

    ImageLocalPathContinuation(ConversationFragment fragment, Capture completer,
                               Uri uri) {
        this.fragment = fragment;
        this.completer = completer;
        this.uri = uri;
    }

    @Override
    public Object then(Task<Bitmap> task) throws Exception {
        Bitmap bitmap = task.getResult();
        ImageMessage message = (ImageMessage) completer.get();
        message.setLocalBitmap(bitmap);
        String localPath = AppUtils.buildImageFileName(fragment.context, uri);
        message.setLocalPath(localPath);
        // The same message is stored back, so later steps reading the Capture see its bitmap and
        // path.
        completer.set(message);
        fragment.conversationManager.updateImageMessage(message);

        fragment.adapter.notifyDataSetChanged();
        return null;
    }
}
