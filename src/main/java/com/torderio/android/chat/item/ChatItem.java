/*
 * Base for chat list rows: each item gives a view type, a bound row view and its message.
 */
package com.torderio.android.chat.item;

import android.view.View;

import com.torderio.android.chat.model.Message;

public abstract class ChatItem {

	public abstract int getViewType();

	public abstract View getView(View convertView);

	public abstract Message getMessage();

}
