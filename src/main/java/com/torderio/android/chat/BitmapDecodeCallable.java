/*
 * Wraps the fragment's decodeImage call for one content URI in a Callable, so the bitmap can be
 * decoded by whichever executor or task runs it, and returns the result as an untyped Object.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.concurrent.Callable;

final class BitmapDecodeCallable implements Callable {

    final ConversationFragment fragment;
    private final ContentResolver resolver;
    private final Uri uri;

    BitmapDecodeCallable(ConversationFragment fragment, ContentResolver resolver, Uri uri) {
        this.fragment = fragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public Object call() throws Exception {
        // Any exception from decodeImage propagates out of call() to whatever runs this.
        return decodeBitmap();
    }

    private Bitmap decodeBitmap() throws Exception {
        return fragment.decodeImage(resolver, uri);
    }

}
