package com.torderio.android.chat.picker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;


/**
 * Queries MediaStore and hands each result cursor to the fragment's adapter. It reads
 * fragment.adapter at callback time.
 */
final class PhotoLoaderCallbacks
		implements
		LoaderManager.LoaderCallbacks {

	final PhotoPickerFragment fragment;
	private final Context context;

	PhotoLoaderCallbacks(PhotoPickerFragment fragment, Context context) {
		this.fragment = fragment;
		this.context = context;
	}

	// Loads the ids of all external images, newest first
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only _ID is loaded, and bindView reads only that column. Add columns here before reading
		// them there.
		String[] projection = { MediaStore.Images.Media._ID };
		return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		// The callbacks are raw, so the result arrives as Object. It is the Cursor from the loader
		// built in onCreateLoader().
		Cursor data = (Cursor) result;
		fragment.adapter.swapCursor(data);
	}

	private void swapCursor(Cursor data) {
		fragment.adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		fragment.adapter.swapCursor(null);
	}
}
