/*
 * Builds chat topic rows in code: a round avatar, a type badge followed by the topic name, the
 * last message under them, a relative time at the top right and a divider. getView creates the
 * RelativeLayout and a TopicViewHolder only for a fresh row, then rebinds the fields from the
 * TopicEntity at that position, including the badge, because rows are recycled. The constructor
 * reads the language once for the badge labels and calls RequestManager.init, and getView then
 * takes the image loader from RequestManager.
 */
package com.torderio.android.chat.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ColorPalette;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawableBuilder;

import java.util.ArrayList;

public final class TopicListAdapter extends BaseAdapter {

	private Context context;
	private DaoManager daoManager;
	/**
	 * Read once in the constructor; a later change of language shows only in an adapter built
	 * after it.
	 */
	private String language;

	private ArrayList<TopicEntity> topics;
	private ColorPalette colorHelper;

	public TopicListAdapter(Context context, ArrayList<TopicEntity> topics) {
		this.context = context;
		this.daoManager = DaoManager.getInstance(context);
		this.topics = topics;

		AppSettings userSession = AppSettings.getInstance().forContext(context);
		language = userSession.getLanguage();

		// Runs before any row is bound, because getView takes its image loader from
		// RequestManager.
		RequestManager.init(context);

		colorHelper = ColorPalette.INSTANCE;
	}

	public int getCount() {
		return topics.size();
	}

	private TopicEntity getTopic(int position) {
		return topics.get(position);
	}

	/**
	 * The id is the position, so it moves with the item when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public final Object getItem(int position) {
		return getTopic(position);
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		// Both sizes are computed on every call, so fresh and recycled rows alike have them for
		// the binding code below.
		final int IMAGE_SIZE = DeviceUtils.dpToPx(context, 64.0F);
		final int PADDING = DeviceUtils.dpToPx(context, 8.0F);

		TopicViewHolder holder;

		// Only a fresh row builds views here; a recycled row keeps its views and layout rules and
		// is only rebound.
		if (convertView == null) {
			holder = new TopicViewHolder();
			convertView = new RelativeLayout(context);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.avatar = new CircularNetworkImageView(context);
			ViewUtils.applyDefaults(holder.avatar);
			holder.avatar.setPadding(PADDING, PADDING, PADDING, PADDING);
			holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(
					IMAGE_SIZE, IMAGE_SIZE));
			holder.avatar.setLoadingBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.avatar.setErrorBitmap(ViewUtils
					.loadAssetBitmap(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.time = new TextView(context);
			ViewUtils.applyDefaults(holder.time);
			holder.time.setTextSize(14);
			holder.time.setTextColor(Color.parseColor("#8e8e93"));
			holder.time.setGravity(Gravity.BOTTOM);
			// The time is half the image height tall with bottom gravity, so its text sits on the
			// same baseline area as the name, and its right margin keeps it off the edge.
			LayoutParams timeLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, IMAGE_SIZE / 2);
			timeLP.setMargins(0, 0, PADDING, 0);
			timeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.time.setLayoutParams(timeLP);

			holder.typeBadge = new TextView(context);
			ViewUtils.applyDefaults(holder.typeBadge);
			holder.typeBadge.setTextSize(13);
			holder.typeBadge.setTextColor(Color.WHITE);
			LayoutParams typeBadgeLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The badge sits right of the avatar and bottom-aligned with the time, so it lands on
			// the name line; the name is then placed RIGHT_OF the badge.
			typeBadgeLP
					.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			typeBadgeLP.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.time.getId());
			holder.typeBadge.setLayoutParams(typeBadgeLP);

			holder.name = new TextView(context);
			ViewUtils.applyDefaults(holder.name);
			holder.name.setTextSize(14);
			holder.name.setTextColor(Color.parseColor("#292f33"));
			holder.name
					.setTypeface(holder.name.getTypeface(), Typeface.BOLD);
			holder.name.setGravity(Gravity.BOTTOM);
			// One line with an end ellipsis keeps a long name from wrapping into the last-message
			// line or running under the time.
			holder.name.setSingleLine(true);
			holder.name.setEllipsize(TruncateAt.END);
			LayoutParams nameLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, IMAGE_SIZE / 2);
			nameLP.addRule(RelativeLayout.RIGHT_OF, holder.typeBadge.getId());
			nameLP.addRule(RelativeLayout.LEFT_OF, holder.time.getId());
			holder.name.setLayoutParams(nameLP);

			holder.lastMessage = new TextView(context);
			ViewUtils.applyDefaults(holder.lastMessage);
			holder.lastMessage.setTextSize(14);
			holder.lastMessage.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams lastMsgLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, IMAGE_SIZE / 2);
			// The last message is placed right of the avatar, not the badge, so it starts at the
			// avatar edge even when a badge pushes the name to the right.
			lastMsgLP.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			lastMsgLP.addRule(RelativeLayout.LEFT_OF, holder.time.getId());
			lastMsgLP.addRule(RelativeLayout.BELOW, holder.name.getId());
			holder.lastMessage.setLayoutParams(lastMsgLP);

			holder.divider = new View(context);
			ViewUtils.applyDefaults(holder.divider);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams dividerLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1.0F));
			dividerLP
					.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			dividerLP.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.avatar.getId());
			holder.divider.setLayoutParams(dividerLP);

			((RelativeLayout) convertView).addView(holder.avatar);
			((RelativeLayout) convertView).addView(holder.time);
			((RelativeLayout) convertView).addView(holder.typeBadge);
			((RelativeLayout) convertView).addView(holder.name);
			((RelativeLayout) convertView).addView(holder.lastMessage);
			((RelativeLayout) convertView).addView(holder.divider);

			// The holder is stored in the tag so the else branch can get the child views of a
			// reused row back.
			convertView.setTag(holder);
		} else {
			holder = (TopicViewHolder) convertView.getTag();
		}

		TopicEntity topic = getTopic(position);
		// Without an image, show the first letter of the name as avatar
		if (topic.getImage() == null || TextUtils.isEmpty(topic.getImage())) {
			String name = "A";
			if (topic.getName() != null && !TextUtils.isEmpty(topic.getName())) {
				name = topic.getName().substring(0, 1).toUpperCase();
			}
			TextDrawableBuilder avatarDrawable = TextDrawableBuilder.builder()
					.beginConfig().width(IMAGE_SIZE).height(IMAGE_SIZE)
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
		holder.avatar.loadImage(topic.getImage(), RequestManager.getImageLoader());
		holder.name.setText(topic.getName());
		holder.lastMessage.setText(topic.getLastMessage());
		// The topic time is parsed as an ISO date and then passed to formatRelativeTime for
		// display.
		holder.time.setText(AppUtils.formatRelativeTime(AppUtils
				.parseIsoDate(topic.getTime())));

		// The type picks the badge: "group" and "clan" get a coloured rounded badge with a
		// localised label and an indented name, and "user" clears them. For any other value this
		// block changes nothing, so the badge, its text and the name padding stay as they were on
		// the view; a null type throws a NullPointerException.
		if (topic.getType().equals("group")) {
			Drawable badge = createBadgeDrawable("#f5a623");
			ViewUtils.setBackgroundDrawable(holder.typeBadge, badge);
			// The badge gets PADDING left and right and a quarter of it top and bottom; with
			// PADDING at 16 px that is 16 px sideways and 4 px vertically.
			holder.typeBadge.setPadding(PADDING, PADDING / 4, PADDING,
					PADDING / 4);
			holder.typeBadge.setText(daoManager.getStringByKey("group",
					language));
			// The left padding opens a gap between the badge and the name.
			holder.name.setPadding(PADDING, 0, 0, 0);
		} else if (topic.getType().equals("clan")) {
			Drawable badge = createBadgeDrawable("#7ed321");
			ViewUtils.setBackgroundDrawable(holder.typeBadge, badge);
			holder.typeBadge.setPadding(PADDING, PADDING / 4, PADDING,
					PADDING / 4);
			holder.typeBadge.setText(daoManager.getStringByKey("clan", language));
			holder.name.setPadding(PADDING, 0, 0, 0);
		} else if (topic.getType().equals("user")) {
			// setBackgroundColor replaces any badge drawable left on a reused row, and the text and
			// the paddings are cleared.
			holder.typeBadge.setBackgroundColor(Color.WHITE);
			holder.typeBadge.setText("");
			holder.typeBadge.setPadding(0, 0, 0, 0);
			holder.name.setPadding(0, 0, 0, 0);
		}

		return convertView;
	}

	/**
	 * Every call makes a new ShapeDrawable, so no two rows share one badge. The eight radii are x
	 * and y pairs for the four corners, all 24 px, and the null inset arguments make a solid
	 * rounded rectangle.
	 */
	private final static Drawable createBadgeDrawable(String color) {
		float[] outerRadii = new float[] { 24, 24, 24, 24, 24, 24, 24, 24 };
		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable badge = new ShapeDrawable(rr);
		badge.getPaint().setColor(Color.parseColor(color));

		return badge;
	}

	/**
	 * Holds one topic row's child views; it is created with the row and read back from the tag
	 * when the row is reused.
	 */
	private final class TopicViewHolder {
		private View divider;

		private CircularNetworkImageView avatar;
		private TextView name;
		private TextView time;
		private TextView lastMessage;
		private TextView typeBadge;

	}
}
