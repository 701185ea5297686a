/*
 * Builds clan list rows entirely in code, with no layout resources: each row is a RelativeLayout
 * holding a round avatar, a bold name, a VIP and member-count line, an action icon at the right
 * and a divider. getView creates the views and a ClanViewHolder only when no recycled row is
 * passed in, then rebinds every field from the ClanItem at that position. The avatar shows a
 * lettered circle or a default asset bitmap while the network image loads or when it fails. The
 * list given to the constructor is kept as is, not copied.
 */
package com.torderio.android.chat.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.model.ClanItem;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawableBuilder;

import java.util.ArrayList;

public final class ClanListAdapter extends BaseAdapter {

	private Context context;
	private DaoManager daoManager;

	private ArrayList<ClanItem> clans;
	private ColorPalette colorHelper;

	/**
	 * Pixel size of the square avatar, assigned in the row-creation branch of getView and read
	 * again when binding a lettered avatar.
	 */
	private int avatarSize;

	public ClanListAdapter(Context context, ArrayList<ClanItem> clans) {
		this.context = context;
		this.clans = clans;

		this.daoManager = DaoManager.getInstance(context);

		this.colorHelper = ColorPalette.INSTANCE;
	}

	public int getCount() {
		return clans.size();
	}

	private ClanItem getClan(int position) {
		return clans.get(position);
	}

	/**
	 * The id is just the position, so an item's id changes when the list is reordered or items are
	 * inserted before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public final Object getItem(int position) {
		return getClan(position);
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		ClanViewHolder holder;

		// Only a fresh row goes through this block; a recycled row keeps its child views and
		// layout rules and only has its content replaced below.
		if (convertView == null) {
			avatarSize = DeviceUtils.dpToPx(context, 64.0F);
			// The same padding sets the avatar inset and the action icon's right margin.
			final int PADDING = DeviceUtils.dpToPx(context, 8.0F);

			holder = new ClanViewHolder();
			convertView = new RelativeLayout(context);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.avatar = new CircularNetworkImageView(context);
			ViewUtils.applyDefaults(holder.avatar);
			holder.avatar.setPadding(PADDING, PADDING, PADDING, PADDING);
			// Name and members each get half of this height, so the two text lines together span
			// the avatar height.
			holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(
					avatarSize, avatarSize));
			// The default asset is set as both loading and error bitmap here, but binding below
			// replaces both for every row anyway.
			holder.avatar.setLoadingBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.avatar.setErrorBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.actionIcon = new ImageView(context);
			ViewUtils.applyDefaults(holder.actionIcon);
			// The icon sits at the right edge, vertically centred; name and members are placed
			// LEFT_OF it, so long text stops before the icon.
			LayoutParams actionIconLP = new RelativeLayout.LayoutParams(
					DeviceUtils.dpToPx(context, 48.0F),
					DeviceUtils.dpToPx(context, 32.0F));
			actionIconLP.setMargins(0, 0, PADDING, 0);
			actionIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
			actionIconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.actionIcon.setLayoutParams(actionIconLP);

			holder.name = new TextView(context);
			ViewUtils.applyDefaults(holder.name);
			holder.name.setTextSize(14);
			holder.name.setTextColor(Color.parseColor("#292f33"));
			holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
			holder.name.setGravity(Gravity.BOTTOM);
			LayoutParams nameLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			nameLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			nameLP.addRule(RelativeLayout.LEFT_OF, holder.actionIcon.getId());
			holder.name.setLayoutParams(nameLP);

			holder.members = new TextView(context);
			ViewUtils.applyDefaults(holder.members);
			holder.members.setTextSize(14);
			holder.members.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams membersLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			membersLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			membersLP.addRule(RelativeLayout.LEFT_OF, holder.actionIcon.getId());
			membersLP.addRule(RelativeLayout.BELOW, holder.name.getId());
			holder.members.setLayoutParams(membersLP);

			holder.divider = new View(context);
			ViewUtils.applyDefaults(holder.divider);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams dividerLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1.0F));
			dividerLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			// The divider starts right of the avatar and lines up with its bottom edge, so it runs
			// from the avatar to the right edge of the row.
			dividerLP.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatar.getId());
			holder.divider.setLayoutParams(dividerLP);

			((RelativeLayout) convertView).addView(holder.avatar);
			((RelativeLayout) convertView).addView(holder.actionIcon);
			((RelativeLayout) convertView).addView(holder.name);
			((RelativeLayout) convertView).addView(holder.members);
			((RelativeLayout) convertView).addView(holder.divider);

			// The holder is stored in the row's tag so a recycled row finds its child views
			// without searching for them.
			convertView.setTag(holder);
		} else {
			holder = (ClanViewHolder) convertView.getTag();
		}

		ClanItem clan = getClan(position);
		// Without an image, show the first letter of the name as avatar
		if (clan.getImageUrl() == null || TextUtils.isEmpty(clan.getImageUrl())) {
			String name = "A";
			if (clan.getName() != null && !TextUtils.isEmpty(clan.getName())) {
				name = clan.getName().substring(0, 1).toUpperCase();
			}
			TextDrawableBuilder avatarDrawable = TextDrawableBuilder.builder()
					.beginConfig().width(avatarSize).height(avatarSize)
					.endConfig().buildRound(name, colorHelper.colorFor(name));
			// The lettered drawable is turned into a bitmap twice, once for the loading slot and
			// once for the error slot.
			holder.avatar.setLoadingBitmap(AppUtils
					.drawableToBitmap(avatarDrawable));
			holder.avatar.setErrorBitmap(AppUtils
					.drawableToBitmap(avatarDrawable));
		} else {
			Bitmap defaultAvatar = ViewUtils.loadAssetBitmap(daoManager.getImageByName(
					"com_torderio_default_avatar.png").toString());
			holder.avatar.setLoadingBitmap(defaultAvatar);
			holder.avatar.setErrorBitmap(defaultAvatar);
		}
		holder.avatar.loadImage(clan.getImageUrl(), RequestManager.getImageLoader());
		holder.name.setText(clan.getName());
		// A clan with VIP level 3 and 25 members shows "Vip 3 - 25 members".
		holder.members.setText(String.format("Vip %1$d - %2$d members",
				clan.getVipLevel(), clan.getMemberCount()));

		// Set action icon
		final String status = clan.getStatus();
		// Only the exact status "joined" shows the done icon; any other value shows the add icon,
		// and a null status throws a NullPointerException here.
		if (status.equals("joined")) {
			ViewUtils.setIconFromAsset((ImageView)holder.actionIcon, daoManager,
					"btn_menu_done.png");
		} else {
			ViewUtils.setIconFromAsset((ImageView)holder.actionIcon, daoManager,
					"btn_menu_add.png");
		}

		return convertView;
	}

	/**
	 * Holds one row's child views; it is created once per row and fetched back from the tag
	 * whenever that row is reused.
	 */
	private final class ClanViewHolder {
		private View divider;

		private CircularNetworkImageView avatar;
		private TextView name;
		private TextView members;
		private ImageView actionIcon;

	}
}
