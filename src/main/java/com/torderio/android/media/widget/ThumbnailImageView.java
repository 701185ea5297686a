/*
 * Adds nothing to SquaredImageView except a type of its own; the constructor only forwards the
 * context.
 */
package com.torderio.android.media.widget;

import android.content.Context;

import com.torderio.android.chat.widget.SquaredImageView;

/**
 * Grid cell image: its height always equals its width, so a cell keeps its size while its
 * thumbnail is still loading.
 */
public class ThumbnailImageView extends SquaredImageView {

	public ThumbnailImageView(Context context) {
		super(context);
	}
}
