/*
 * Supplies a list with one row per ClanItem, each built in code as a RelativeLayout holding a
 * round avatar, a bold name, a VIP and member-count line, a join-state image on the right and a
 * divider. getView builds these child views only when no recycled view is passed in and keeps them
 * in a ClanViewHolder stored as the row's tag. It then binds the clan at that position on every
 * call. Avatars without a URL get a letter tile. Placeholder and button images come from
 * DaoManager, and remote avatars load through RequestManager's image loader.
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
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public final class ClanListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ClanItem> clans;

    /**
     * Avatar side in pixels, set when a row is first built and reused by later binds to size the
     * letter tile.
     */
    private int itemSize;

    private DaoManager daoManager;

    /**
     * colorFor receives only the tile letter, so the tile colour is chosen per letter rather than
     * per clan.
     */
    private ColorPalette colorPicker;

    /**
     * Keeps the caller's list itself, not a copy, so changes to it appear once
     * notifyDataSetChanged is called.
     */
    public ClanListAdapter(Context context, ArrayList<ClanItem> clans) {
        this.context = context;
        this.clans = clans;
        daoManager = DaoManager.getInstance(context);
        colorPicker = ColorPalette.INSTANCE;
    }

    @Override
    public int getCount() {
        return clans.size();
    }

    @Override
    public Object getItem(int position) {
        return getClan(position);
    }

    private ClanItem getClan(int position) {
        return clans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when items are removed or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ClanViewHolder holder;
        // A null convertView means there is no row to reuse, so the whole view tree is built here;
        // otherwise the recycled row's holder is fetched and only the binding below runs.
        if (convertView == null) {
            itemSize = DeviceUtils.dpToPx(context, 64f);
            int padding = DeviceUtils.dpToPx(context, 8f);

            holder = new ClanViewHolder();

            RelativeLayout layout = new RelativeLayout(context);
            view = layout;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            holder.avatar = new CircularNetworkImageView(context);
            // The RelativeLayout rules below look up children through getId(), so assignId runs on
            // each child before any rule reads its id.
            ViewUtils.assignId(holder.avatar);
            holder.avatar.setPadding(padding, padding, padding, padding);
            holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(itemSize, itemSize));
            // Both the loading placeholder and the error image start as the stock avatar asset;
            // binding may later swap them for a letter tile.
            holder.avatar.setDefaultImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));
            holder.avatar.setErrorImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));

            holder.joinButton = new ImageView(context);
            ViewUtils.assignId(holder.joinButton);
            RelativeLayout.LayoutParams joinButtonParams = new RelativeLayout.LayoutParams(
                    DeviceUtils.dpToPx(context, 48f),
                    DeviceUtils.dpToPx(context, 32f));
            // The right margin equals the avatar padding, keeping the button that far from the
            // row's edge.
            joinButtonParams.setMargins(0, 0, padding, 0);
            joinButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            joinButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.joinButton.setLayoutParams(joinButtonParams);

            holder.nameView = new TextView(context);
            ViewUtils.assignId(holder.nameView);
            holder.nameView.setTextSize(14f);
            holder.nameView.setTextColor(Color.parseColor("#292f33"));
            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);
            holder.nameView.setGravity(Gravity.BOTTOM);
            // Name and VIP lines are each half the avatar height and stacked with BELOW, so
            // together they span the avatar; if itemSize is 128 px, each gets 64.
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, itemSize / 2);
            nameParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            // RIGHT_OF the avatar and LEFT_OF the join image confine the name to the space between
            // them.
            nameParams.addRule(RelativeLayout.LEFT_OF, holder.joinButton.getId());
            holder.nameView.setLayoutParams(nameParams);

            holder.vipView = new TextView(context);
            ViewUtils.assignId(holder.vipView);
            holder.vipView.setTextSize(14f);
            holder.vipView.setTextColor(Color.parseColor("#8e8e93"));
            RelativeLayout.LayoutParams vipParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, itemSize / 2);
            vipParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            vipParams.addRule(RelativeLayout.LEFT_OF, holder.joinButton.getId());
            vipParams.addRule(RelativeLayout.BELOW, holder.nameView.getId());
            holder.vipView.setLayoutParams(vipParams);

            holder.divider = new View(context);
            ViewUtils.assignId(holder.divider);
            holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
            RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DeviceUtils.dpToPx(context, 1f));
            dividerParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
            // The divider starts right of the avatar and shares its bottom edge, so it underlines
            // the text area but not the picture.
            dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatar.getId());
            holder.divider.setLayoutParams(dividerParams);

            layout.addView(holder.avatar);
            layout.addView(holder.joinButton);
            layout.addView(holder.nameView);
            layout.addView(holder.vipView);
            layout.addView(holder.divider);
            // The holder is stored as the tag so that a recycled row can find its child views
            // again.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ClanViewHolder) convertView.getTag();
        }

        ClanItem clan = getClan(position);

        // Without an avatar URL, show the first letter of the name instead
        if (clan.getAvatarUrl() == null || TextUtils.isEmpty(clan.getAvatarUrl())) {
            // Fallback when the name is null or empty; otherwise the first character upper-cased,
            // so "dragons" gives "D".
            String letter = "A";
            if (clan.getName() != null && !TextUtils.isEmpty(clan.getName()))
                letter = clan.getName().substring(0, 1).toUpperCase();
            // The tile is itemSize square, matching the avatar view it fills.
            TextDrawable td = TextDrawable.builder().beginConfig()
                    .width(itemSize)
                    .height(itemSize)
                    .endConfig()
                    .build(letter, colorPicker.colorFor(letter));
            // Rows without an avatar URL replace the placeholder bitmaps; the others get the stock
            // avatar back, so a recycled row does not keep the previous clan's letter.
            holder.avatar.setDefaultImageBitmap(AppUtils.drawableToBitmap(td));
            holder.avatar.setErrorImageBitmap(AppUtils.drawableToBitmap(td));
        } else {
            holder.avatar.setDefaultImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));
            holder.avatar.setErrorImageBitmap(ViewUtils.loadBitmap(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString()));
        }
        // Runs for every row, including those without a URL, after this clan's placeholder bitmaps
        // have been set.
        holder.avatar.setImageUrl(clan.getAvatarUrl(), RequestManager
                .getImageLoader());

        holder.nameView.setText(clan.getName());
        // Positional arguments, so VIP level 3 with 25 members gives "Vip 3 - 25 members".
        holder.vipView.setText(String.format("Vip %1$d - %2$d members", clan.getVipLevel(), clan
                .getMemberCount()));

        // Only the exact status "joined" shows the done image; any other value shows the add
        // image.
        if (clan.getJoinStatus().equals("joined"))
            ViewUtils.setImageByName(holder.joinButton, daoManager, "btn_menu_done.png");
        else
            ViewUtils.setImageByName(holder.joinButton, daoManager, "btn_menu_add.png");

        return view;
    }

    /**
     * Holds a row's child views so a recycled row is rebound without rebuilding; the divider is
     * set up once and not touched when binding.
     */
    private final class ClanViewHolder {
        private CircularNetworkImageView avatar;

        private TextView nameView;

        private TextView vipView;

        private ImageView joinButton;

        private View divider;
    }
}
