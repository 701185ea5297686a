/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's FragmentPagerAdapter.
 * Each pair of names (getItem / a(int), getCount / d(), getPageTitle / b(int)) falls back on the
 * other, so a subclass overrides one name of each pair.
 */
package com.ralbetec.support.v4.app;

import android.support.v4.app.FragmentPagerAdapter;

public abstract class n extends FragmentPagerAdapter {

	public n(l fragmentManager) {
		super(fragmentManager.manager);
	}

	@Override
	public Fragment getItem(int position) {
		return a(position);
	}

	/** getItem(int) */
	public Fragment a(int position) {
		return getItem(position);
	}

	@Override
	public int getCount() {
		return d();
	}

	/** getCount() */
	public int d() {
		return getCount();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return b(position);
	}

	/** getPageTitle(int) */
	public CharSequence b(int position) {
		return super.getPageTitle(position);
	}
}
