/*
 * Lists Language entries as horizontal rows, each showing a remote flag image beside the centred
 * language name. getView builds the row and a LanguageViewHolder only when no view is recycled. It
 * then binds the entry at that position on every call. Flags load through RequestManager's shared
 * image loader.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.DeviceUtils;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public final class LanguageAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Language> languages;

    /**
     * Keeps the caller's list, not a copy; changes to it appear after notifyDataSetChanged.
     */
    public LanguageAdapter(Context context, ArrayList<Language> languages) {
        this.context = context;
        this.languages = languages;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return getLanguage(position);
    }

    private Language getLanguage(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LanguageViewHolder holder;
        if (convertView == null) {
            // The flag is a fixed square of 46 dp converted to pixels; the name takes whatever
            // width is left.
            int iconSize = DeviceUtils.dpToPx(context, 46f);

            view = new LinearLayout(context);
            ((LinearLayout) view).setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            holder = new LanguageViewHolder();

            holder.flagView = new NetworkImageView(context);
            holder.flagView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
            holder.nameView = new TextView(context);
            holder.nameView.setTextColor(Color.parseColor("#8e8e93"));
            holder.nameView.setTextSize(14f);
            holder.nameView.setGravity(Gravity.CENTER);
            // MATCH_PARENT width after the fixed-size flag fills the rest of the row, and CENTER
            // gravity centres the name within that space.
            holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            ((LinearLayout) view).addView(holder.flagView);
            ((LinearLayout) view).addView(holder.nameView);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (LanguageViewHolder) convertView.getTag();
        }

        Language language = languages.get(position);

        // Set on every bind, recycled rows included, with this language's flag URL.
        holder.flagView.setImageUrl(language.getFlag(),
                RequestManager.getImageLoader());
        holder.nameView.setText(language.getName());

        return view;
    }

    /**
     * Keeps a row's flag and name views so a recycled row is rebound without being rebuilt.
     */
    private final class LanguageViewHolder {
        private NetworkImageView flagView;

        private TextView nameView;
    }
}
