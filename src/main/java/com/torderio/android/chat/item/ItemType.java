/*
 * Row kinds; items report their ordinal() as the list view type.
 */
package com.torderio.android.chat.item;

public enum ItemType {

    TYPE_TEXT,

    TYPE_IMAGE,

    TYPE_VOICE,

    TYPE_ACTION,

    TYPE_STICKER,

    TYPE_DIVIDER,

    TYPE_SEEN
}
