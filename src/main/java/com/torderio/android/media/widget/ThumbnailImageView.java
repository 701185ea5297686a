package com.torderio.android.media.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Grid cell image: its height always equals its width, so a cell keeps its size while its
 * thumbnail is still loading.
 */
public class ThumbnailImageView extends ImageView {

	public ThumbnailImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
