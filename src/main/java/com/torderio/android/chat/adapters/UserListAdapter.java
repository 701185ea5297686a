/*
 * Builds player list rows in code: a round avatar, a bold name, a subtitle, a follow icon at the
 * right and a divider. getView creates the RelativeLayout and a UserViewHolder only when no
 * recycled row is given, then binds every field from the ChatPlayer at that position. The subtitle
 * and the follow icon both depend on comparing the player's id with the signed-in user's id from
 * AppSettings, and localised strings use the language read once in the constructor.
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
import com.torderio.android.core.model.ChatPlayer;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawableBuilder;

import java.util.ArrayList;

public final class UserListAdapter extends BaseAdapter {

	private Context context;
	private DaoManager daoManager;
	/**
	 * Kept for the whole life of the adapter, because each bind compares the row's player with
	 * this session's user id.
	 */
	private AppSettings userSession;
	private String language;

	private ArrayList<ChatPlayer> users;
	private ColorPalette colorHelper;

	/**
	 * Pixel size of the square avatar, assigned when a row is created and read again when binding
	 * a lettered avatar.
	 */
	private int avatarSize;

	public UserListAdapter(Context context, ArrayList<ChatPlayer> users) {
		this.context = context;
		this.users = users;

		this.daoManager = DaoManager.getInstance(context);
		this.userSession = AppSettings.getInstance().forContext(context);
		language = userSession.getLanguage();

		this.colorHelper = ColorPalette.INSTANCE;
	}

	public int getCount() {
		return users.size();
	}

	private ChatPlayer getUser(int position) {
		return users.get(position);
	}

	/**
	 * The id is the position, so it does not stay with a player when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public final Object getItem(int position) {
		return getUser(position);
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder;

		// Only a fresh row builds views; a recycled row keeps its child views and layout rules.
		if (convertView == null) {
			avatarSize = DeviceUtils.dpToPx(context, 64.0F);
			final int PADDING = DeviceUtils.dpToPx(context, 8.0F);

			holder = new UserViewHolder();
			convertView = new RelativeLayout(context);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.avatar = new CircularNetworkImageView(context);
			ViewUtils.applyDefaults(holder.avatar);
			holder.avatar.setPadding(PADDING, PADDING, PADDING, PADDING);
			// Name and subtitle each get half this height, so the two lines together match the
			// avatar.
			holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(
					avatarSize, avatarSize));
			holder.avatar.setLoadingBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.avatar.setErrorBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.followIcon = new ImageView(context);
			ViewUtils.applyDefaults(holder.followIcon);
			// The follow icon is pinned to the right edge and vertically centred; name and
			// subtitle are placed LEFT_OF it.
			LayoutParams followIconLP = new RelativeLayout.LayoutParams(
					DeviceUtils.dpToPx(context, 48.0F),
					DeviceUtils.dpToPx(context, 32.0F));
			followIconLP.setMargins(0, 0, PADDING, 0);
			followIconLP.addRule(RelativeLayout.CENTER_VERTICAL);
			followIconLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.followIcon.setLayoutParams(followIconLP);

			holder.name = new TextView(context);
			ViewUtils.applyDefaults(holder.name);
			holder.name.setTextSize(14);
			holder.name.setTextColor(Color.parseColor("#292f33"));
			holder.name.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
			holder.name.setGravity(Gravity.BOTTOM);
			LayoutParams nameLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			nameLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			nameLP.addRule(RelativeLayout.LEFT_OF, holder.followIcon.getId());
			holder.name.setLayoutParams(nameLP);

			holder.subtitle = new TextView(context);
			ViewUtils.applyDefaults(holder.subtitle);
			holder.subtitle.setTextSize(14);
			holder.subtitle.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams subtitleLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			subtitleLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			subtitleLP.addRule(RelativeLayout.LEFT_OF, holder.followIcon.getId());
			subtitleLP.addRule(RelativeLayout.BELOW, holder.name.getId());
			holder.subtitle.setLayoutParams(subtitleLP);

			holder.divider = new View(context);
			ViewUtils.applyDefaults(holder.divider);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams dividerLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1.0F));
			// The divider starts at the avatar's right edge and lines up with its bottom.
			dividerLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			dividerLP.addRule(RelativeLayout.ALIGN_BOTTOM, holder.avatar.getId());
			holder.divider.setLayoutParams(dividerLP);

			((RelativeLayout) convertView).addView(holder.avatar);
			((RelativeLayout) convertView).addView(holder.followIcon);
			((RelativeLayout) convertView).addView(holder.name);
			((RelativeLayout) convertView).addView(holder.subtitle);
			((RelativeLayout) convertView).addView(holder.divider);

			// The holder is kept in the tag so a recycled row can be rebound without looking its
			// views up again.
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}

		ChatPlayer user = getUser(position);
		// Without an image, show the first letter of the name as avatar
		if (user.getImageUrl() == null || TextUtils.isEmpty(user.getImageUrl())) {
			String name = "A";
			if (user.getName() != null && !TextUtils.isEmpty(user.getName())) {
				name = user.getName().substring(0, 1).toUpperCase();
			}
			TextDrawableBuilder avatarDrawable = TextDrawableBuilder.builder()
					.beginConfig().width(avatarSize).height(avatarSize)
					.endConfig().buildRound(name, colorHelper.colorFor(name));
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
		holder.avatar.loadImage(user.getImageUrl(), RequestManager.getImageLoader());
		holder.name.setText(user.getName());

		// The player's id must not be null, or this throws. The current user's own row shows the
		// localised "me" text; any other player shows the count and the localised followers word,
		// so 120 followers gives "120 " followed by that word.
		if (user.getUserId().equals(userSession.getUserId())) {
			holder.subtitle.setText(daoManager.getStringByKey("me", language));
		} else {
			holder.subtitle.setText(user.getFollowerCount() + " "
					+ daoManager.getStringByKey("followers", language));
		}

		// The follow button is hidden for clan members and for the current user
		if (!TextUtils.isEmpty(user.getClanId())
				|| user.getUserId().equals(userSession.getUserId())) {
			holder.followIcon.setVisibility(View.INVISIBLE);
		} else {
			// Visibility is set again on every bind because a recycled row may have been hidden
			// for another player.
			holder.followIcon.setVisibility(View.VISIBLE);
			// A followed player shows the followed icon and anyone else the follow icon; the asset
			// is set on every bind, so no icon carries over from a reused row.
			if (user.isFollowed()) {
				ViewUtils.setIconFromAsset((ImageView)holder.followIcon, daoManager,
						"btn_followed.png");
			} else {
				ViewUtils.setIconFromAsset((ImageView)holder.followIcon, daoManager,
						"btn_follow.png");
			}
		}

		return convertView;
	}

	/**
	 * Holds one player row's child views; it is created with the row and read back from the tag on
	 * reuse.
	 */
	private final class UserViewHolder {
		private View divider;

		private CircularNetworkImageView avatar;
		private TextView name;
		private TextView subtitle;
		private ImageView followIcon;

	}
}
