/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's CursorAdapter.
 */
package com.ralbetec.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public abstract class CursorAdapter extends android.support.v4.widget.CursorAdapter {

	public CursorAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return a(context, parent);
	}

	/** newView(Context, Cursor, ViewGroup); the new view is bound to the cursor afterwards */
	public abstract View a(Context context, ViewGroup parent);

	/** swapCursor(Cursor) */
	public Cursor b(Cursor cursor) {
		return swapCursor(cursor);
	}
}
