/*
 * Adds nothing to EmoticonAdapter. The constructor passes the context and emoji strings straight
 * through, so all behavior belongs to the superclass.
 */
package com.torderio.android.chat.picker.adapter;

import android.content.Context;

import com.torderio.android.chat.topic.EmoticonAdapter;

import java.util.List;

/**
 * The emoji grid's adapter is EmoticonAdapter under the name its caller uses.
 */
public class EmojiAdapter extends EmoticonAdapter {

    public EmojiAdapter(Context context, List<String> emojis) {
        super(context, emojis);
    }
}
