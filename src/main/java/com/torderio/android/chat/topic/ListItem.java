package com.torderio.android.chat.topic;

/**
 * List item interface
 */
public interface ListItem {

    /**
     * Gets item label
     */
    String getLabel();

    /**
     * Gets list item type
     */
    int getViewType();
}
