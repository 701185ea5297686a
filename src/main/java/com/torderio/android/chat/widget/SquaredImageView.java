/*
 * Passes the width spec as both specs to onMeasure, so the height takes the width's mode and size.
 * For example, an exact width of 200 px gives a 200 by 200 view.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView whose height always equals its width.
 */
public class SquaredImageView extends ImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
