/*
 * Stores one sticker row (its pack key, sticker id and image URL), mapped to the STICKER table by
 * StickerDao.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table STICKER.
 */
public class Sticker {

    private Long id;
    /**
     * A long, so it can match the numeric id of a StickerPack but not its text stickerPackId
     * directly.
     */
    private long stickerPackId;
    private String stickerId;
    private String stickerUrl;

    public Sticker() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(long stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerUrl() {
        return stickerUrl;
    }

    public void setStickerUrl(String stickerUrl) {
        this.stickerUrl = stickerUrl;
    }

}
