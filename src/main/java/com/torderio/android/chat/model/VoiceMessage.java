/*
 * Carries what a voice message adds to Message: an attachment id, the recording's url and its
 * length. Each is a plain getter and setter pair that accepts any value, null included.
 */
package com.torderio.android.chat.model;

/**
 * A voice message; url points at the uploaded recording and length is its duration.
 */
public class VoiceMessage extends Message {

    private String attachmentId;
    private String url;
    /**
     * Stays 0 until setLength is called.
     */
    private long length;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
