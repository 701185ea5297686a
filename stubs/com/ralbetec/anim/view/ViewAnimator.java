// Stand-in for the animation library's ViewHelper under the name these callers use; hands on to
// NineOldAndroids' ViewHelper.
package com.ralbetec.anim.view;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class ViewAnimator {

	public static void setAlpha(View view, float alpha) {
		ViewHelper.setAlpha(view, alpha);
	}
}
