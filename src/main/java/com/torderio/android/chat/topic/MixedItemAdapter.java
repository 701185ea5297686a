/*
 * Shows ChatItem objects of several view types in one list, each item building its own row view.
 * Stable ids come from a map from item to sequence number. The constructor numbers the initial
 * items, getItemId numbers items it has not seen yet, and markPosition gives an item a fresh,
 * higher number so the list treats it as a new row. The map relies on ChatItem's equals and
 * hashCode, so equal items share one id.
 */
package com.torderio.android.chat.topic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.item.ItemType;

import java.util.HashMap;
import java.util.List;

/**
 * Custom adapter for displaying mixed items in a list
 */
public final class MixedItemAdapter extends ArrayAdapter<ChatItem> {

    private HashMap<ChatItem, Integer> positions = new HashMap<ChatItem, Integer>();
    private int counter;


    public MixedItemAdapter(Context context, List<ChatItem> objects) {
        super(context, 0, objects);
        rebuildPositions();
    }

    /**
     * Postfix counter++ leaves counter equal to the item count: with 3 items the ids are 0, 1 and
     * 2, and counter ends at 3.
     */
    private void rebuildPositions() {
        positions.clear();
        counter = 0;

        for (int i = 0; i < getCount(); i++) {
            positions.put(getItem(i), counter++);
        }
    }

    /**
     * Gives the item at the given position a new sequence number.
     */
    public final void markPosition(int position) {
        // The prefix ++counter always yields a number above any id given out so far; for example,
        // after the 3-item start, markPosition(0) gives the first item id 4.
        positions.put(getItem(position), ++counter);
    }

    @Override
    public final boolean hasStableIds() {
        // Returning true is what makes the ids from getItemId, and the renumbering by
        // markPosition, matter to the list.
        return true;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false makes the list call isEnabled for each position; here that is the
        // inherited one.
        return false;
    }

    @Override
    public final long getItemId(int position) {
        ChatItem item = getItem(position);
        if (!positions.containsKey(item)) {
            // An item added after construction gets the next number on first request; after the
            // 3-item start the first new item gets 4.
            positions.put(item, ++counter);
        }
        return positions.get(item);
    }

    @Override
    public final int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public final int getViewTypeCount() {
        // Each ChatItem's getViewType must be less than this count, as the list uses these values
        // to index its recycled views.
        return ItemType.values().length;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Each item builds or refills its own view, and is handed a convertView only of its own
        // view type.
        return getItem(position).getView(convertView);
    }
}
