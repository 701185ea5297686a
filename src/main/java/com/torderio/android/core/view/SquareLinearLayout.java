/*
 * Measures as a LinearLayout but passes the width spec in place of the height spec, so both
 * dimensions are bounded by the same size constraint.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * LinearLayout whose height always equals its width.
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
