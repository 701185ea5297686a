/*
 * Adds the id of the chosen sticker to the common message fields; both constructors leave the
 * inherited fields unset.
 */
package com.torderio.android.chat.model;

/**
 * A sticker message ("sticky"); stickerId names a Sticker of the stored packs.
 */
public class StickerMessage extends Message {

    private String stickerId;

    public StickerMessage() {
    }

    public StickerMessage(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }
}
