package com.torderio.android.chat;

import android.net.Uri;

import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppUtils;

final class ImageUploadContinuation implements Continuation {

    final ConversationFragment fragment;
    private final Uri uri;

    ImageUploadContinuation(ConversationFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public Object then(Task task) throws Exception {
        return uploadImage();
    }

    /**
     * Uses the same buildImageFileName(uri) as the local path, so the uploaded file matches the
     * preview. fragment.topic must be loaded.
     */
    private Task<String> uploadImage() throws Exception {
        final String url = AppUtils.buildImageFileName(fragment.context, uri);

        String accessToken = fragment.preferences.getAccessToken();
        String topicId = fragment.topic.getTopicId();

        return fragment.uploadToServer(url, "image", accessToken, topicId);
    }

}
