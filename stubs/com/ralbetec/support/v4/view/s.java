/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's PagerAdapter.
 */
package com.ralbetec.support.v4.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class s extends PagerAdapter {

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return a(container, position);
	}

	/** instantiateItem(ViewGroup, int) */
	public Object a(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		a(container, position, object);
	}

	/** destroyItem(ViewGroup, int, Object) */
	public void a(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return a(view, object);
	}

	/** isViewFromObject(View, Object) */
	public abstract boolean a(View view, Object object);

	@Override
	public int getCount() {
		return d();
	}

	/** getCount() */
	public abstract int d();

	@Override
	public int getItemPosition(Object object) {
		return e();
	}

	/** getItemPosition(Object), which answers alike for every page */
	public int e() {
		return POSITION_UNCHANGED;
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
