/*
 * Bolts continuation that, when a previous task completes, starts decoding the image at a content
 * Uri through ConversationFragment.decodeBitmapTask.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

/**
 * Ignores the previous task's result and returns the decode Task itself rather than a Bitmap.
 */
final class ImageBitmapLoadContinuation implements Continuation {

    final ConversationFragment fragment;
    private final ContentResolver resolver;
    private final Uri uri;

    ImageBitmapLoadContinuation(ConversationFragment fragment, ContentResolver resolver, Uri uri) {
        this.fragment = fragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public Object then(Task task) throws Exception {
        // The incoming task is never read, so its result or error has no effect on the decode.
        return loadBitmap();
    }

    private Task<Bitmap> loadBitmap() throws Exception {
        return fragment.decodeBitmapTask(resolver, uri);
    }

}
