/*
 * Lists ChatPlayer entries as rows with a round avatar, a bold name, a second line showing either
 * the follower count or "me", and a follow image on the right above a divider. getView builds the
 * RelativeLayout row and its UserViewHolder only when no view is recycled, then binds the player
 * at that position on every call. Each row's player id is compared with the user id from
 * AppSettings, which decides both the second line and whether the follow image is visible.
 * Localised words come from DaoManager in the language read at construction, and avatars load
 * through RequestManager.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public final class UserListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ChatPlayer> users;

    /**
     * Avatar side in pixels, set when a row is first built and reused by later binds to size the
     * letter tile.
     */
    private int avatarSize;

    private DaoManager daoManager;

    private AppSettings settings;

    /**
     * Read once in the constructor, so the "me" and "followers" words stay in that language for
     * the adapter's life.
     */
    private String language;

    private ColorPalette colorPicker;

    public UserListAdapter(Context context, ArrayList<ChatPlayer> users) {
        this.context = context;
        // Keeps the caller's list, not a copy, so changes appear once notifyDataSetChanged is
        // called.
        this.users = users;
        daoManager = DaoManager.getInstance(context);
        settings = AppSettings.getInstance().init(context);
        language = settings.getLanguage();
        colorPicker = ColorPalette.INSTANCE;
        // Initialised here because getView asks RequestManager for its image loader on every bind.
        RequestManager.init(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    private ChatPlayer getUser(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when users are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        UserViewHolder holder;
        // A null convertView means there is no row to reuse, so the full view tree is built;
        // otherwise the recycled row's holder is fetched and only binding runs.
        if (convertView == null) {
            avatarSize = DeviceUtils.dpToPx(context, 64f);
            int padding = DeviceUtils.dpToPx(context, 8f);

            holder = new UserViewHolder();

            RelativeLayout layout = new RelativeLayout(context);
            view = layout;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            holder.avatar = new CircularNetworkImageView(context);
            // The layout rules below read children's ids through getId(), so assignId runs on each
            // child before any rule uses it.
            ViewUtils.assignId(holder.avatar);
            holder.avatar.setPadding(padding, padding, padding, padding);
            holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));
            holder.avatar.setDefaultImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));
            holder.avatar.setErrorImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));

            holder.followButton = new ImageView(context);
            ViewUtils.assignId(holder.followButton);
            RelativeLayout.LayoutParams followButtonParams = new RelativeLayout.LayoutParams(
                    DeviceUtils.dpToPx(context, 48f),
                    DeviceUtils.dpToPx(context, 32f));
            // The right margin equals the avatar padding, keeping the button that far from the
            // row's edge.
            followButtonParams.setMargins(0, 0, padding, 0);
            followButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            followButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.followButton.setLayoutParams(followButtonParams);

            holder.nameView = new TextView(context);
            ViewUtils.assignId(holder.nameView);
            holder.nameView.setTextSize(14f);
            holder.nameView.setTextColor(Color.parseColor("#292f33"));
            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
            holder.nameView.setGravity(Gravity.BOTTOM);
            // Name and followers lines are each half the avatar height and stacked with BELOW, so
            // a 128 px avatar gives two 64 px lines beside it.
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, avatarSize / 2);
            nameParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            nameParams.addRule(RelativeLayout.LEFT_OF, holder.followButton.getId());
            holder.nameView.setLayoutParams(nameParams);

            holder.followersView = new TextView(context);
            ViewUtils.assignId(holder.followersView);
            holder.followersView.setTextSize(14f);
            holder.followersView.setTextColor(Color.parseColor("#8e8e93"));
            RelativeLayout.LayoutParams followersParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, avatarSize / 2);
            followersParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            followersParams.addRule(RelativeLayout.LEFT_OF, holder.followButton.getId());
            followersParams.addRule(RelativeLayout.BELOW, holder.nameView.getId());
            holder.followersView.setLayoutParams(followersParams);

            holder.divider = new View(context);
            ViewUtils.assignId(holder.divider);
            holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
            RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DeviceUtils.dpToPx(context, 1f));
            // The divider starts right of the avatar and shares its bottom edge, underlining only
            // the text area.
            dividerParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatar.getId());
            holder.divider.setLayoutParams(dividerParams);

            layout.addView(holder.avatar);
            layout.addView(holder.followButton);
            layout.addView(holder.nameView);
            layout.addView(holder.followersView);
            layout.addView(holder.divider);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (UserViewHolder) convertView.getTag();
        }

        ChatPlayer user = getUser(position);

        // Without an avatar URL, show the first letter of the name instead
        if (user.getAvatarUrl() == null || TextUtils.isEmpty(user.getAvatarUrl())) {
            // Fallback when the name is null or empty; otherwise the first character upper-cased,
            // so "wolf" gives "W", and the palette colours the tile by that letter.
            String letter = "A";
            if (user.getName() != null && !TextUtils.isEmpty(user.getName()))
                letter = user.getName().substring(0, 1).toUpperCase();
            TextDrawable td = TextDrawable.builder().beginConfig()
                    .width(avatarSize)
                    .height(avatarSize)
                    .endConfig()
                    .build(letter, colorPicker.colorFor(letter));
            // The letter tile replaces both the loading and the error image for this avatar.
            holder.avatar.setDefaultImageBitmap(AppUtils.drawableToBitmap(td));
            holder.avatar.setErrorImageBitmap(AppUtils.drawableToBitmap(td));
        }
        // Runs for every row, including rows whose URL is null or empty, after any placeholder
        // change above.
        holder.avatar.setImageUrl(user.getAvatarUrl(), RequestManager
                .getImageLoader());

        holder.nameView.setText(user.getName());
        // A match with the logged-in id shows the localised "me"; otherwise the count, a space and
        // the localised word are joined, so 120 followers reads "120" plus that word.
        if (user.getId().equals(settings.getUserId()))
            holder.followersView.setText(daoManager
                    .getStringByKey("me", language));
        else
            holder.followersView.setText(user.getFollowerCount() + " "
                    + daoManager.getStringByKey("followers", language));

        // The follow button is only shown for other users without a relation set
        if (TextUtils.isEmpty(user.getRelation()) && !user.getId().equals(settings.getUserId())) {
            // Visibility is reset here because the same recycled row may have been made invisible
            // for an earlier user.
            holder.followButton.setVisibility(View.VISIBLE);
            // isFollowed only chooses between the followed and follow images; the button is
            // visible in both cases.
            if (user.isFollowed())
                ViewUtils.setImageByName(holder.followButton, daoManager, "btn_followed.png");
            else
                ViewUtils.setImageByName(holder.followButton, daoManager, "btn_follow.png");
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the name and followers text
            // laid out LEFT_OF it keep the same width.
            holder.followButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Keeps a row's child views so a recycled row is rebound without being rebuilt; the divider is
     * set up once and not changed when binding.
     */
    private final class UserViewHolder {
        private CircularNetworkImageView avatar;

        private TextView nameView;

        private TextView followersView;

        private ImageView followButton;

        private View divider;
    }
}
