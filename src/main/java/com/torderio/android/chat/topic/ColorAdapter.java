/*
 * Turns a list of color strings into grid cells, each a 96 by 48dp ImageView filled with the color
 * that ChatColors.parseColor returns for the string. New cells are built in code and keep their
 * ImageView in a holder tag for reuse.
 */
package com.torderio.android.chat.topic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.util.AppUtils;

import java.util.List;

/**
 * Custom adapter for color picking
 */
public final class ColorAdapter extends ArrayAdapter<String> {
    private Context context;

    public ColorAdapter(Context context, List<String> objects) {
        // Resource id 0 is never inflated, since getView builds each cell itself.
        super(context, 0, objects);
        this.context = context;
    }


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ColorViewHolder holder = null;
        if (convertView == null) {
            convertView = new LinearLayout(context);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

            holder = new ColorViewHolder();

            holder.colorView = new ImageView(context);
            holder.colorView.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(context, 96), AppUtils.dpToPx(context, 48)));
            holder.colorView.setFocusable(false);

            ((LinearLayout) convertView).addView(holder.colorView);

            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }

        // The color is applied on every bind, because a recycled cell still carries the color of
        // the item it showed before.
        holder.colorView.setBackgroundColor(ChatColors.parseColor(getItem(position)));
        return convertView;
    }


    private final class ColorViewHolder {
        ImageView colorView;

    }
}
