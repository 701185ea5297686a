/*
 * Stand-in for the renamed support library: support-v4 19.1.0's ViewPager with the one member
 * whose real name is not known.
 */
package com.ralbetec.support.v4.view;

import android.content.Context;

public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	/**
	 * Called right after construction; which member of the library it was is not known and
	 * nothing depends on an effect of it, so it does nothing.
	 */
	public void c() {
	}
}
