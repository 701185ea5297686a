// Stand-in for the animation library's ViewHelper under its shrunk name; hands on to
// NineOldAndroids' ViewHelper: a(View, float) = setAlpha, b(View, float) = setPivotX.
// a(View) has lost its second argument; taken (a guess) as setPivotY at the top edge, so that
// WelcomePopup's rotationX turns the popup about its top centre.
package com.ralbetec.a.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class a_2 {

	public static void a(View view, float alpha) {
		ViewHelper.setAlpha(view, alpha);
	}

	public static void b(View view, float pivotX) {
		ViewHelper.setPivotX(view, pivotX);
	}

	public static void a(View view) {
		ViewHelper.setPivotY(view, 0);
	}
}
