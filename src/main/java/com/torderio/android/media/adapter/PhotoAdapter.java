/*
 * Feeds the photo grid. Each cell is a ThumbnailImageView filling a RelativeLayout, and Picasso
 * loads the photo into it. The adapter keeps the list it is given by reference, so items the owner
 * appends appear after notifyDataSetChanged. isLocal is set only in the constructor, to false, so
 * cells load from the remote URL branch.
 */
package com.torderio.android.media.adapter;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.model.PhotoItem;
import com.torderio.android.media.widget.ThumbnailImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class PhotoAdapter extends BaseAdapter {

	/** The context. */
	private Context context;

	/** The data list. */
	private ArrayList<PhotoItem> photos;
	
	/**
	 * Chooses between loading each photo from its file path or from its URL.
	 */
	private boolean isLocal;

	public PhotoAdapter(Context context, ArrayList<PhotoItem> photos) {
		this.context = context;
		this.photos = photos;
		isLocal = false;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	private PhotoItem getPhoto(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id follows the cell's place in the list, not the
		// photo.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is built only when the grid has no recycled view to pass in. The holder kept
		// in the view's tag lets recycled cells reuse their image view without searching for it.
		if (convertView == null) {
			holder = new ViewHolder();
			RelativeLayout layout = new RelativeLayout(context);
			convertView = layout;
			// AbsListView.LayoutParams is used because the cell's parent is the grid.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));

			holder.imageView = new ThumbnailImageView(context);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			layout.addView(holder.imageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PhotoItem photo = getPhoto(position);
		if (isLocal) {
			try {
				new ExifInterface(photo.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			Picasso.with(context)
			.load(new File(photo.getPath()))
					.into(holder.imageView);
		} else {
			// Picasso ties each load to its target view, so loading into a recycled cell's image
			// view replaces the request it had before.
			Picasso.with(context).load(Uri.parse(photo.getUrl())).into(holder.imageView);
		}
		return convertView;
	}

	/**
	 * The Class ViewHolder.
	 */
	private final class ViewHolder {

		/** The image view. */
		private ThumbnailImageView imageView;
	}

}
