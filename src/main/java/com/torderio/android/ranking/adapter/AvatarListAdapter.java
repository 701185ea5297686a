/*
 * List adapter that shows each ChannelItem as a row with a round network avatar, its title and a
 * thin divider. getView builds a row in code only when the list offers no recycled view, and
 * stores the row's child views in an AvatarViewHolder tag. On every call it rebinds just the image
 * URL and title for the position. The items list is kept by reference, not copied.
 */
package com.torderio.android.ranking.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.ranking.model.ChannelItem;

import java.util.ArrayList;

public final class AvatarListAdapter extends BaseAdapter {

	/**
	 * Holds the row's child views so a recycled row can be rebound without searching its view
	 * hierarchy.
	 */
	private final class AvatarViewHolder {

		private CircularNetworkImageView avatar;
		private TextView nameText;

		private View divider;

	}

	private Context context;
	private ArrayList<ChannelItem> items;

	@Override
	public final Object getItem(int index) {
		return items.get(index);
	}

	public AvatarListAdapter(Context context, ArrayList<ChannelItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	private ChannelItem getItemAt(final int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(final int position) {
		// Positions serve as ids, so an item's id changes when items are inserted or removed
		// before it.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		AvatarViewHolder holder;

		// A new row is built only when nothing can be recycled; otherwise the holder stored in the
		// tag is read back.
		if (convertView == null) {

			int imageSize = DeviceUtils.dpToPx(context, 64);
			int padding = DeviceUtils.dpToPx(context, 8);

			RelativeLayout layout = new RelativeLayout(context);
			convertView = layout;
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			holder = new AvatarViewHolder();

			holder.avatar = new CircularNetworkImageView(context);
			ViewUtils.styleView(holder.avatar);
			holder.avatar.setLayoutParams(new ViewGroup.LayoutParams(imageSize,
					imageSize));
			holder.avatar.setPadding(padding, padding, padding, padding);

			holder.nameText = new TextView(context);
			ViewUtils.styleView(holder.nameText);
			holder.nameText.setTextSize(14);
			holder.nameText.setTextColor(Color.parseColor("#292F33"));
			android.widget.RelativeLayout.LayoutParams nameParams = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			nameParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// This rule and the divider's rules name the avatar by getId(), so they position
			// relative to it only if the avatar has an id.
			nameParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			holder.nameText.setLayoutParams(nameParams);

			holder.divider = new View(context);
			holder.divider.setBackgroundColor(Color.parseColor("#e8eaf1"));
			android.widget.RelativeLayout.LayoutParams dividerParams = new android.widget.RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
			// The divider runs from the avatar's right edge to the row end, level with the
			// avatar's bottom, so it underlines the text area but not the image.
			dividerParams
					.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			dividerParams.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.avatar.getId());
			holder.divider.setLayoutParams(dividerParams);

			layout.addView(holder.avatar);
			layout.addView(holder.nameText);
			layout.addView(holder.divider);

			convertView.setTag(holder);
		} else
			holder = (AvatarViewHolder) convertView.getTag();

		final ChannelItem item = items.get(position);

		holder.avatar.setImageUrl(item.getImageUrl(), RequestManager.getImageLoader());
		holder.nameText.setText(item.getTitle());

		return convertView;
	}

}
