/*
 * Turns People objects into list rows showing a round avatar at the left, with the person's name
 * and a line of level and VIP values stacked to the right of the avatar. The avatar is loaded by
 * URL through the image loader from RequestManager. The "level" and "vip" labels are looked up in
 * DaoManager on each bind, using the session key read once in the constructor. Rows are built in
 * code on first use and reused through a holder stored as the view tag.
 */
package com.torderio.android.chat.topic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.List;

/**
 * Custom adapter for people with their level and VIP status
 */
public final class PeopleAdapter extends ArrayAdapter<People> {
    private Context context;
    private String sessionKey;

    private PeopleAdapter(Context context, int resourceId, List<People> objects) {
        super(context, resourceId, objects);
        this.context = context;
        // The session key is read once here and reused for every row's label lookups.
        sessionKey = AppSettings.getInstance().init(context).getSessionKey();
    }

    @SuppressLint("NewApi")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PeopleViewHolder holder = null;
        if (convertView == null) {
            holder = new PeopleViewHolder();

            convertView = new RelativeLayout(context);
            convertView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // Avatar
            holder.avatarView = new CircularNetworkImageView(context);
            RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 48), AppUtils.dpToPx(context, 48));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
            avatarParams.leftMargin = AppUtils.dpToPx(context, 8);
            avatarParams.rightMargin = AppUtils.dpToPx(context, 8);
            avatarParams.topMargin = AppUtils.dpToPx(context, 8);
            avatarParams.bottomMargin = AppUtils.dpToPx(context, 8);
            holder.avatarView.setLayoutParams(avatarParams);
            holder.avatarView.setFocusable(false);
            holder.avatarView.setFocusableInTouchMode(false);
            // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so older devices use
            // AppUtils.nextViewId; the id is required because the info column is placed RIGHT_OF
            // the avatar by id.
            if (AppConstants.SDK_VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                holder.avatarView.setId(View.generateViewId());
            } else {
                holder.avatarView.setId(AppUtils.nextViewId());
            }

            // Title
            holder.infoLayout = new LinearLayout(context);
            // With MATCH_PARENT width and RIGHT_OF the avatar, the info column fills the remaining
            // row width, keeping an 8dp right margin.
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
            titleParams.rightMargin = AppUtils.dpToPx(context, 8);
            holder.infoLayout.setLayoutParams(titleParams);
            holder.infoLayout.setOrientation(LinearLayout.VERTICAL);

            holder.nameView = new TextView(context);
            holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.nameView.setTextColor(ChatColors.parseColor(ChatColors.BLACK));
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Single line with an end ellipsis keeps a long name from growing the row height.
            holder.nameView.setSingleLine();
            holder.nameView.setEllipsize(TextUtils.TruncateAt.END);

            holder.levelView = new TextView(context);
            holder.levelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.levelView.setTextColor(ChatColors.parseColor(ChatColors.GRAY_TEXT));
            holder.levelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.levelView.setSingleLine();
            holder.levelView.setEllipsize(TextUtils.TruncateAt.END);

            holder.infoLayout.addView(holder.nameView);
            holder.infoLayout.addView(holder.levelView);

            ((RelativeLayout) convertView).addView(holder.avatarView);
            ((RelativeLayout) convertView).addView(holder.infoLayout);

            convertView.setTag(holder);
        } else {
            holder = (PeopleViewHolder) convertView.getTag();
        }

        People people = getItem(position);
        // Each bind sets the URL again, so a recycled row swaps in the current person's avatar.
        holder.avatarView.setImageUrl(people.getAvatar(), RequestManager.getImageLoader());
        holder.nameView.setText(people.getName());
        DaoManager daoManager = DaoManager.getInstance(context);
        // Both labels are fetched from the DAO on every bind, not cached.
        String levelLabel = daoManager.getStringByKey("level", sessionKey);
        String vipLabel = daoManager.getStringByKey("vip", sessionKey);

        // For example a level label "Level ", level 5, VIP label "VIP" and VIP value 2 give "Level
        // 5 - VIP:2"; no space is added after the level label.
        holder.levelView.setText(levelLabel + people.getLevel() + " - " + vipLabel + ":" + people.getVip());


        return convertView;
    }



    /**
     * Holds a row's child views so a recycled row can be refilled without searching its hierarchy.
     */
    private final class PeopleViewHolder {
        CircularNetworkImageView avatarView;
        LinearLayout infoLayout;

        TextView levelView;
        TextView nameView;

    }
}
