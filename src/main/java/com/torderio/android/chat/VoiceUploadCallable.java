/*
 * Uploads the file at the fragment's recordPath as a voice attachment for the current topic, using
 * the stored access token, and returns the upload result string. Fields are read only when call()
 * runs, so recordPath and topic must be set by then.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.network.FileUploader;

import java.util.concurrent.Callable;

final class VoiceUploadCallable implements Callable {

    final ConversationFragment fragment;

    VoiceUploadCallable(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object call() throws Exception {
        return uploadVoice();
    }

    private String uploadVoice() throws Exception {
        return FileUploader.uploadAttachment(fragment.recordPath,
                "voice", fragment.preferences.getAccessToken(), fragment.topic.getTopicId());
    }

}
