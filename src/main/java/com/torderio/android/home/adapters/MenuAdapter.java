/*
 * Shows menu cells, each an icon above a label, with entries fixed in the constructor by login
 * state. Label keys and icon asset names are parallel arrays: position n takes its text from
 * labelKeys[n], resolved through DaoManager in the saved language, and its image from
 * iconNames[n]. getView builds a cell and its MenuViewHolder only when no view is recycled. It
 * binds both arrays on every call.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.SquareLinearLayout;

public final class MenuAdapter extends BaseAdapter {

    private Context context;

    private String[] labelKeys;

    private String[] iconNames;

    private DaoManager daoManager;

    private AppSettings settings;

    /**
     * Read once in the constructor, so labels stay in that language until a new adapter is made.
     */
    private String language;

    public MenuAdapter(Context context) {
        this.context = context;
        this.daoManager = DaoManager.getInstance(context);
        this.settings = AppSettings.getInstance().init(context);
        this.language = settings.getLanguage();
        // Logged-in users get six entries ending with logout, and everyone else gets the first
        // five; within each branch both arrays must keep the same length and order.
        if (this.settings.isLoggedIn()) {
            labelKeys = new String[] {"invite_friends", "create_new_clan",
                    "support", "profile", "game_details", "logout"};
            iconNames = new String[] {"ic_invite_friends.png",
                    "ic_create_clan.png", "ic_support.png",
                    "ic_profile.png", "ic_game_info.png", "ic_logout.png"};
        } else {
            labelKeys = new String[] {"invite_friends", "create_new_clan",
                    "support", "profile", "game_details"};
            iconNames = new String[] {"ic_invite_friends.png",
                    "ic_create_clan.png", "ic_support.png",
                    "ic_profile.png", "ic_game_info.png"};
        }
    }

    @Override
    public int getCount() {
        // The count comes from labelKeys, so iconNames must be at least as long, or getView
        // indexes past its end.
        return labelKeys.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the untranslated key, such as "logout", not the label shown on screen.
        return labelKeys[position];
    }

    private String getLabelKey(int position) {
        return labelKeys[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        MenuViewHolder holder;
        if (convertView == null) {
            // The icon is a 48 dp square, and a 4 dp gap separates it from the label below.
            int iconSize = DeviceUtils.dpToPx(context, 48f);
            int spacing = DeviceUtils.dpToPx(context, 4f);
            SquareLinearLayout layout = new SquareLinearLayout(context);
            view = layout;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            ViewUtils.applyBackground(view, ViewUtils.createSelector(0, -1));
            view.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            holder = new MenuViewHolder();
            holder.iconView = new ImageView(context);
            holder.iconView.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
            holder.labelView = new TextView(context);
            holder.labelView.setTextSize(14f);
            holder.labelView.setTextColor(Color.parseColor("#8e8e93"));
            // Top padding only, creating the gap between icon and label without shifting the label
            // sideways.
            holder.labelView.setPadding(0, spacing, 0, 0);
            holder.labelView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(holder.iconView);
            layout.addView(holder.labelView);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MenuViewHolder) convertView.getTag();
        }

        // Icon and text are both set on every bind, so a recycled cell shows the current
        // position's entry in full.
        ViewUtils.setImageByName(holder.iconView, daoManager, iconNames[position]);
        holder.labelView.setText(daoManager.getStringByKey(labelKeys[position], language));

        return view;
    }

    /**
     * Keeps a cell's icon and label views so a recycled cell is rebound without being rebuilt.
     */
    private final class MenuViewHolder {
        private ImageView iconView;

        private TextView labelView;
    }
}
