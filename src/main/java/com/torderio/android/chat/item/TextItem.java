/*
 * Renders a text message as one small, centred gray line in a list row. getView builds a
 * RelativeLayout with a single TextView on first use and keeps it in a TextViewHolder tag. It
 * fills the view with the message text on every call. The row reports the action view type, so the
 * list recycles only rows of that type into it.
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

public final class TextItem extends ChatItem {

    private TextMessage message;
    private Context context;

    public TextItem(Context context, TextMessage message) {
        this.message = message;
        this.context = context;
    }

    @Override
    public int getViewType() {
        // Any convertView passed back for this type must carry a TextViewHolder tag, because
        // getView casts it.
        return ItemType.TYPE_ACTION.ordinal();
    }

    @Override
    public View getView(View convertView) {

        TextViewHolder holder;

        if (convertView == null) {
            holder =  new TextViewHolder();

            convertView = new RelativeLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            holder.textView = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Centred horizontally with 2 dp above and below, and no side margins.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.topMargin = AppUtils.dpToPx(context, 2);
            params.bottomMargin = AppUtils.dpToPx(context, 2);
            holder.textView.setLayoutParams(params);
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.textView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            ((RelativeLayout) convertView).addView(holder.textView);

            convertView.setTag(holder);
        }else{
            holder = (TextViewHolder) convertView.getTag();
        }

        // Set on every call so that recycled rows show this message.
        holder.textView.setText(message.getText());

        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    private final class TextViewHolder {
        TextView textView;

    }

}
