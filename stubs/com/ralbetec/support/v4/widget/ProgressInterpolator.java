/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's
 * BakedBezierInterpolator, which the library keeps package-private, so it is reached by reflection.
 */
package com.ralbetec.support.v4.widget;

import android.view.animation.Interpolator;

import java.lang.reflect.Method;

final class ProgressInterpolator {

	private ProgressInterpolator() {
	}

	static Interpolator getInstance() {
		try {
			Method getInstance = Class.forName("android.support.v4.widget.BakedBezierInterpolator")
					.getDeclaredMethod("getInstance");
			getInstance.setAccessible(true);
			return (Interpolator) getInstance.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
