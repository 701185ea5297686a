/*
 * Shows recent device photos in a horizontal list inside a dialog and reports the one chosen.
 * createContentView builds the HListView with a PhotoAdapter, then starts loader 0 with
 * PhotoLoaderCallbacks, which queries image ids newest first and swaps the cursor into this
 * fragment's adapter field. Picasso loads each row's thumbnail from the image's content URI.
 * a(long) posts a SelectPhotoEvent with the id and dismisses the dialog.
 */
package com.torderio.android.chat.picker;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.SquaredImageView;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.hlistview.AbsHListView;
import com.torderio.android.core.view.hlistview.AdapterView;
import com.torderio.android.core.view.hlistview.HListView;

public final class PhotoPickerFragment extends BaseDialogFragment
		implements AdapterView.c {

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * Package-visible because PhotoLoaderCallbacks swaps cursors into it. It is null until
	 * createPhotoGrid runs.
	 */
	PhotoAdapter adapter;
	private int orientation;

	public static PhotoPickerFragment newInstance() {
		return new PhotoPickerFragment();
	}

	private View createPhotoGrid(Context context, LoaderManager support) {
		HListView grid = new HListView(context);
		grid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The adapter must exist before initLoader, because the loader callbacks write straight
		// into this field.
		adapter = new PhotoAdapter(context);
		grid.m(AppUtils.dpToPx(this.context, 4));
		grid.a(adapter);
		grid.a(this);
		loaderCallbacks = new PhotoLoaderCallbacks(this, context);
		support.initLoader(0, null, loaderCallbacks);
		return grid;
	}

	@Override
	protected String getBackgroundImageName() {
		return daoManager.getImageByName("com_torderio_black_transparent_window.9.png").toString();
	}

	final class PhotoAdapter extends CursorAdapter {
		public PhotoAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The cursor holds only the _ID column. An id of 42 becomes the external images
			// content URI with /42 appended.
			long id = cursor.getLong(cursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			final Uri uri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			// The holder is the tag set in newView, so this works only on views made there.
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			Picasso.with(context).load(uri)
					.placeholder(new ColorDrawable(ChatColors.parseColor(ChatColors.GRAY_TEXT)))
					.into(viewHolder.thumbnail);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout container = new LinearLayout(context);
			AbsHListView.LayoutParams params = new AbsHListView.LayoutParams();
			container.setLayoutParams(params);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.thumbnail = new SquaredImageView(context);
			// Each thumbnail is half the screen height wide, so a height of 1080 gives 540 pixels.
			LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
					AppUtils.getScreenHeight(mContext) / 2,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			viewHolder.thumbnail.setLayoutParams(thumbnailParams);
			viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(viewHolder.thumbnail);
			container.setTag(viewHolder);
			return container;
		}

		@Override
		public int getCount() {
			// No cursor is set until the loader finishes, and onLoaderReset sets it back to null.
			// In both cases the adapter reports zero items.
			return getCursor() == null ? 0 : super.getCount();
		}

	}

	private final class ViewHolder {
		SquaredImageView thumbnail;
	}

	@Override
	protected void initViews() {
		orientation = AppUtils.getOrientation(context);
	}

	@Override
	protected void setupListeners() {

	}

	@Override
	protected View getAnchorView() {
		return null;
	}

	@Override
	protected int getDialogWidth() {
		// Landscape takes three quarters of the width, so 1920 gives 1440. Other orientations take
		// the full width.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 * AppUtils
				.getScreenWidth(context) / 4 : AppUtils.getScreenWidth(context);
	}

	@Override
	protected int getDialogHeight() {
		// Half the screen height in landscape and a third otherwise, as in the emoji dialog.
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? AppUtils
				.getScreenHeight(context) / 2 : AppUtils.getScreenHeight(context) / 3;
	}

	@Override
	protected View createContentView() {
		return createPhotoGrid(context, getLoaderManager());
	}

	@Override
	public void a(long id) {
		EventBus.getDefault().post(new Event.SelectPhotoEvent(id));
		dismiss();
	}

	@Override
	protected int getContentPadding() {
		return 0;
	}

}
