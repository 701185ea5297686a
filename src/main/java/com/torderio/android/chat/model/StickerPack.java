/*
 * Holds a sticker pack row (its text pack id, name and tab icon) plus a list of its Sticker
 * objects that callers set and read directly.
 */
package com.torderio.android.chat.model;

import java.util.List;

/**
 * Entity mapped to table STICKER_PACK.
 */
public class StickerPack {

    /**
     * Row key; null until the pack is stored.
     */
    private Long id;
    private String stickerPackId;
    private String name;
    private String tabIcon;

    /** Not a column: filled by hand from the STICKER rows whose STICKER_PACK_ID is this pack's id. */
    private List<Sticker> stickers;

    public StickerPack() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStickerPackId() {
        return stickerPackId;
    }

    public void setStickerPackId(String stickerPackId) {
        this.stickerPackId = stickerPackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTabIcon() {
        return tabIcon;
    }

    public void setTabIcon(String tabIcon) {
        this.tabIcon = tabIcon;
    }

    public List<Sticker> getStickers() {
        // Null until setStickers is called; the list is returned as is, not copied.
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

}
