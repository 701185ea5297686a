/*
 * Runs the fragment's static readImageBounds for one content URI as a Callable and returns the
 * BitmapFactory.Options it yields as an Object; the stored fragment is not read on this path.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.concurrent.Callable;

final class BitmapOptionsCallable implements Callable {

    final ConversationFragment fragment;
    private final ContentResolver resolver;
    private final Uri uri;

    BitmapOptionsCallable(ConversationFragment fragment, ContentResolver resolver, Uri uri) {
        this.fragment = fragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public Object call() throws Exception {
        return decodeBitmapOptions();
    }

    private BitmapFactory.Options decodeBitmapOptions() throws Exception {
        // Any exception from reading the URI propagates out of call() to whatever runs this.
        return ConversationFragment.readImageBounds(resolver, uri);
    }

}
