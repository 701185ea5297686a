// Stand-in for the animation library's AnimatorProxy under the name SdkFloatingButton uses; hands
// on to NineOldAndroids: useCompat = NEEDS_PROXY, animate(View) = wrap(View).
package com.ralbetec.animation.view.proxy;

import android.view.View;

import com.nineoldandroids.view.animation.AnimatorProxy;

public class CompatAnimator {
	public static final boolean useCompat = AnimatorProxy.NEEDS_PROXY;

	public static AnimatorProxy animate(View view) {
		return AnimatorProxy.wrap(view);
	}
}
