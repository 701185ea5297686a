/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's CursorLoader.
 */
package com.ralbetec.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends android.support.v4.content.CursorLoader implements Loader<Cursor> {

	public CursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
