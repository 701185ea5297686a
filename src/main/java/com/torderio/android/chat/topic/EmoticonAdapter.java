/*
 * Turns a list of emoticon strings into clickable cells of 20sp blue text on a background built by
 * AppUtils.createColorSelector from light blue. Tapping a cell posts an EmoticonClickEvent
 * carrying that string on the default EventBus; unlike the sticker panel, nothing is dismissed
 * here.
 */
package com.torderio.android.chat.topic;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.util.ChatColors;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import java.util.List;

/**
 * Custom adapter for emoticon picker
 */
public class EmoticonAdapter extends ArrayAdapter<String> {

    private Context context;


    public EmoticonAdapter(Context context, List<String> objects) {
        // Resource id 0 is never inflated, since getView builds each cell itself.
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        EmoticonViewHolder holder = null;
        if (convertView == null) {
            holder = new EmoticonViewHolder();
            convertView = new LinearLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // The background is set only when the cell is created; recycled cells keep it, so it
            // is not set again on bind.
            AppUtils.setViewBackground(
                    convertView,
                    AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));

            holder.textView = new TextView(context);
            holder.textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.textView.setTextColor(ChatColors.parseColor(ChatColors.BLUE));

            ((LinearLayout) convertView).addView(holder.textView);
            // The cell itself is clickable and carries the listener, and the TextView inside it is
            // only for display.
            convertView.setClickable(true);
            convertView.setTag(holder);
        } else {
            holder = (EmoticonViewHolder) convertView.getTag();
        }

        final String emoticon = getItem(position);
        holder.textView.setText(emoticon);

        // The listener is replaced on every bind so that a recycled cell posts the emoticon it
        // currently shows, not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Event.EmoticonClickEvent(emoticon));
            }
        });

        return convertView;
    }


    private final class EmoticonViewHolder {
        TextView textView;
    }
}
