/*
 * Renders a full-width horizontal divider row: a LinearLayout holding one child view, one pixel
 * high, coloured with the gray text colour. The child is kept in a holder tag so recycled rows are
 * recoloured rather than rebuilt.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.util.ChatColors;

public final class DividerItem extends ChatItem {

    private Context context;

    public DividerItem(Context context) {
        this.context = context;
    }

    @Override
    public int getViewType() {
        return ItemType.TYPE_DIVIDER.ordinal();
    }

    @Override
    public View getView(View convertView) {

        DividerViewHolder holder;

        if (convertView == null) {
            holder =  new DividerViewHolder();

            // Built only when there is no view to recycle. The child is 1 px high whatever the
            // screen density, and it spans the row width.
            convertView = new LinearLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            holder.view = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            holder.view.setLayoutParams(params);
            ((LinearLayout) convertView).addView(holder.view);

            convertView.setTag(holder);

        }else{
            holder = (DividerViewHolder) convertView.getTag();
        }

        // The colour is set again on every call, recycled rows included.
        holder.view.setBackgroundColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));

        return convertView;
    }

    @Override
    public Message getMessage() {
        // Each call creates a new Message with the fixed id "divider", so callers get distinct
        // objects with equal ids.
        Message message = new Message();
        message.setMessageId("divider");
        return message;
    }

    private final class DividerViewHolder {
        View view;

    }

}
