/*
 * Renders a small gray text label at the left of a list row, showing the label string given at
 * construction. getView builds a RelativeLayout with one TextView on first use and keeps it in a
 * SeenViewHolder tag. It then sets the label text on every call. The row carries no real message:
 * getMessage returns a fresh empty TextMessage.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.util.AppUtils;

public final class SeenItem extends ChatItem {

    private String label;
    private Context context;

    public SeenItem(Context context, String label) {
        this.label = label;
        this.context = context;
    }

    @Override
    public int getViewType() {
        return ItemType.TYPE_SEEN.ordinal();
    }

    @Override
    public View getView(View convertView) {

        SeenViewHolder holder;

        // The tag cast on the else path assumes the recycled view was built by a SeenItem.
        if (convertView == null) {
            holder =  new SeenViewHolder();

            convertView = new RelativeLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            holder.textView = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Margins of 2 dp above and below and 4 dp on the left keep the label compact.
            params.topMargin = AppUtils.dpToPx(context, 2);
            params.bottomMargin = AppUtils.dpToPx(context, 2);
            params.leftMargin = AppUtils.dpToPx(context, 4);
            holder.textView.setLayoutParams(params);
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            holder.textView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            ((RelativeLayout) convertView).addView(holder.textView);

            convertView.setTag(holder);
        }else{
            holder = (SeenViewHolder) convertView.getTag();
        }

        // Set on each call so that a recycled row shows this item's label.
        holder.textView.setText(label);

        return convertView;
    }


    private void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Message getMessage() {
        // A new object on every call; nothing about the label is stored in it.
        return new TextMessage();
    }

    private final class SeenViewHolder {
        TextView textView;
    }
}
