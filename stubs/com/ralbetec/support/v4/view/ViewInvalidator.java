/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's
 * ViewCompat.postInvalidateOnAnimation.
 */
package com.ralbetec.support.v4.view;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewInvalidator {

	private ViewInvalidator() {
	}

	public static void invalidateOnAnimation(View view) {
		ViewCompat.postInvalidateOnAnimation(view);
	}
}
