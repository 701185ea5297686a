/*
 * Message subclass for a photo, holding the attachment id, the remote url and thumb, the sender's
 * local path and decoded bitmap, and a width and height. It only holds values: fields start as
 * null or 0, and nothing here keeps them in step with each other.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

/**
 * A photo message. url and thumb point at the uploaded attachment; localPath and localBitmap hold
 * the sender's own copy until the upload is done.
 */
public class ImageMessage extends Message {

    private String attachmentId;
    private String url;
    private String thumb;
    private String localPath;
    /**
     * Holds a decoded Bitmap, so its pixel memory stays in use as long as this message is
     * referenced.
     */
    private Bitmap localBitmap;
    /**
     * Width and height stay 0 until they are set.
     */
    private int width;
    private int height;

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

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Bitmap getLocalBitmap() {
        return localBitmap;
    }

    public void setLocalBitmap(Bitmap localBitmap) {
        this.localBitmap = localBitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
