/*
 * List adapter for a leaderboard. Each RankingEntry becomes a row with a rank number, an optional
 * medal badge behind it, a round avatar, the bold name and a points line, followed by a divider.
 * getView builds rows in code only when none is recycled and keeps the child views in a
 * RankingViewHolder tag. It rebinds every varying state for each position. Binding reads
 * avatarSize, which is set only while a row is being built, and takes the points label from
 * AppSettings.
 */
package com.torderio.android.ranking.adapter;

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
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;
import com.torderio.android.ranking.model.RankingEntry;

import java.util.ArrayList;

public final class RankingAdapter extends BaseAdapter {

	private final class RankingViewHolder {
		private ImageView rankBadge;
		private CircularNetworkImageView avatar;
		private TextView rankText;
		private TextView nameText;
		private TextView countText;
		private View divider;
	}

	private Context context;
	private ArrayList<RankingEntry> items;
	private DaoManager daoManager;
	private AppSettings session;
	/**
	 * Chooses the background color of the letter avatar from the initial.
	 */
	private ColorPalette colorGenerator;

	/**
	 * Kept as a field because binding uses it for the letter drawable's size, but it is assigned
	 * only when a new row is built.
	 */
	private int avatarSize;

	/**
	 * Points first, then the label: 120 points with the label "pts" becomes "120 pts".
	 */
	private static final String SCORE_FORMAT = "%1$d %2$s";
	/**
	 * Rank followed by a period, used for ranks outside the top three: 7 becomes "7.".
	 */
	private static final String RANK_FORMAT = "%1$d.";

	@Override
	public final Object getItem(int index) {
		return items.get(index);
	}

	public RankingAdapter(Context context, ArrayList<RankingEntry> items) {
		this.context = context;
		this.items = items;
		this.daoManager = DaoManager.getInstance(context);
		this.session = AppSettings.getInstance().init(context);
		colorGenerator = ColorPalette.DEFAULT;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	private RankingEntry getItemAt(final int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		RankingViewHolder holder;

		if (convertView == null) {

			avatarSize = DeviceUtils.dpToPx(context, 64);
			int padding = DeviceUtils.dpToPx(context, 8);

			RelativeLayout layout = new RelativeLayout(context);
			convertView = layout;
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			holder = new RankingViewHolder();

			holder.rankBadge = new ImageView(context);
			ViewUtils.styleView(holder.rankBadge);
			android.widget.RelativeLayout.LayoutParams rankBadgeParams = new android.widget.RelativeLayout.LayoutParams(
					avatarSize / 2, avatarSize / 2);
			rankBadgeParams.setMargins(padding, 0, 0, 0);
			rankBadgeParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.rankBadge.setLayoutParams(rankBadgeParams);

			holder.rankText = new TextView(context);
			ViewUtils.styleView(holder.rankText);
			holder.rankText.setTextSize(13);
			holder.rankText.setTextColor(Color.WHITE);
			holder.rankText.setGravity(Gravity.CENTER);
			android.widget.RelativeLayout.LayoutParams rankTextParams = new android.widget.RelativeLayout.LayoutParams(
					avatarSize / 2, avatarSize / 2);
			// rankText gets the same size, left margin and vertical centering as rankBadge, so the
			// number is drawn over the badge. It is added after the badge, which puts it on top.
			rankTextParams.setMargins(padding, 0, 0, 0);
			rankTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.rankText.setLayoutParams(rankTextParams);

			holder.avatar = new CircularNetworkImageView(context);
			ViewUtils.styleView(holder.avatar);
			holder.avatar.setPadding(padding, padding, padding, padding);
			android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(
					avatarSize, avatarSize);
			imageParams.addRule(RelativeLayout.RIGHT_OF, holder.rankBadge.getId());
			holder.avatar.setLayoutParams(imageParams);
			// Rows start with the default avatar for both the loading and the error image. Entries
			// without an avatar URL replace both with a letter drawable during binding.
			holder.avatar.setLoadingBitmap(ViewUtils.loadBitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
			holder.avatar.setErrorBitmap(ViewUtils.loadBitmap(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));

			holder.nameText = new TextView(context);
			ViewUtils.styleView(holder.nameText);
			holder.nameText.setGravity(Gravity.BOTTOM);
			holder.nameText.setTextSize(14);
			holder.nameText.setTextColor(Color.parseColor("#292F33"));
			holder.nameText.setTypeface(holder.nameText.getTypeface(),
					Typeface.BOLD);
			android.widget.RelativeLayout.LayoutParams nameParams = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, avatarSize / 2);
			nameParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			holder.nameText.setLayoutParams(nameParams);

			holder.countText = new TextView(context);
			ViewUtils.styleView(holder.countText);
			holder.countText.setTextSize(14);
			holder.countText.setTextColor(Color.parseColor("#292F33"));
			android.widget.RelativeLayout.LayoutParams countTextParams = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, avatarSize / 2);
			countTextParams.addRule(RelativeLayout.RIGHT_OF,
					holder.avatar.getId());
			countTextParams.addRule(RelativeLayout.BELOW,
					holder.nameText.getId());
			holder.countText.setLayoutParams(countTextParams);

			holder.divider = new View(context);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			android.widget.RelativeLayout.LayoutParams dividerParams = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
			// As in the channel list, the divider starts right of the avatar and lines up with its
			// bottom edge.
			dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.avatar.getId());
			dividerParams.addRule(RelativeLayout.RIGHT_OF,
					holder.avatar.getId());

			holder.divider.setLayoutParams(dividerParams);

			layout.addView(holder.rankBadge);
			layout.addView(holder.rankText);
			layout.addView(holder.avatar);
			layout.addView(holder.nameText);
			layout.addView(holder.countText);
			layout.addView(holder.divider);

			convertView.setTag(holder);
		} else
			holder = (RankingViewHolder) convertView.getTag();

		final RankingEntry entry = items.get(position);

		// Ranks 1 to 3 show a badge image with the bare number in white; every other rank hides
		// the badge.
		holder.rankText.setTextColor(Color.WHITE);
		// The text color is reset to white before these branches because a recycled row may still
		// carry the dark color set for a rank above three.
		if (entry.getRank() == 1) {
			holder.rankBadge.setVisibility(View.VISIBLE);
			ViewUtils.loadImage(holder.rankBadge, daoManager, "ic_top1.png");
			holder.rankText.setText(String.valueOf(entry.getRank()));
		} else if (entry.getRank() == 2) {
			holder.rankBadge.setVisibility(View.VISIBLE);
			ViewUtils.loadImage(holder.rankBadge, daoManager, "ic_top2.png");
			holder.rankText.setText(String.valueOf(entry.getRank()));
		} else if (entry.getRank() == 3) {
			holder.rankBadge.setVisibility(View.VISIBLE);
			ViewUtils.loadImage(holder.rankBadge, daoManager, "ic_top3.png");
			holder.rankText.setText(String.valueOf(entry.getRank()));
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so avatars in these rows line up
			// with those of the top three.
			holder.rankBadge.setVisibility(View.INVISIBLE);
			holder.rankText.setTextColor(Color.parseColor("#292F33"));
			holder.rankText.setText(String.format(RANK_FORMAT, entry.getRank()));
		}

		// Without an avatar URL, the avatar uses a round letter drawable made from the first
		// character of the full name, uppercased. For example "minh" gives "M", and a null or empty
		// value gives "A".
		if (entry.getAvatar() == null || TextUtils.isEmpty(entry.getAvatar())) {
			String initial = "A";
			if (entry.getFullname() != null && !TextUtils.isEmpty(entry.getFullname()))
				initial = entry.getFullname().substring(0, 1).toUpperCase();

			// The drawable is sized to avatarSize in pixels and colored by colorGenerator from the
			// initial. It is converted to a bitmap for both the loading and the error image.
			TextDrawable drawable = TextDrawable.builder()
					.bold()
					.width(avatarSize)
					.height(avatarSize)
					.rounded()
					.buildRound(initial,
							colorGenerator.colorFor(initial));

			holder.avatar.setLoadingBitmap(AppUtils.drawableToBitmap(drawable));
			holder.avatar.setErrorBitmap(AppUtils.drawableToBitmap(drawable));
		}
		// Called on every bind, so a recycled row does not keep the previous entry's URL.
		holder.avatar.setImageUrl(entry.getAvatar(),
				RequestManager.getImageLoader());
		holder.nameText.setText(entry.getFullname());
		holder.countText.setText(String.format(SCORE_FORMAT, entry.getPoints(),
				session.getPointsLabel()));

		return convertView;
	}

}
