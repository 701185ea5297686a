/*
 * Holds one photo's id, type, thumbnail and URL from the online list; only url and path can be
 * read back.
 */
package com.torderio.android.core.model;

/**
 * A photo of the online photo list. path is the local file of a photo on the device; the online
 * list fills only the server's fields, so path stays null there.
 */
public class PhotoItem {

    private String photoId;
    private String type;
    private String thumb;
    private String url;
    private String path;

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * No method here writes path, so it is null unless it is filled from outside this class.
     */
    public String getPath() {
        return path;
    }
}
