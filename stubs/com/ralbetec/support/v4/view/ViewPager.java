/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's ViewPager.
 */
package com.ralbetec.support.v4.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;

public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	/** setAdapter(PagerAdapter) */
	public void a(PagerAdapter adapter) {
		setAdapter(adapter);
	}

	/** getAdapter(); only pagers that hold an s are asked */
	public s a() {
		return (s) getAdapter();
	}

	/** getCurrentItem() */
	public int b() {
		return getCurrentItem();
	}

	/**
	 * Called right after construction; which member of the library it was is not known and
	 * nothing depends on an effect of it, so it does nothing.
	 */
	public void c() {
	}
}
