/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's FragmentManager.
 */
package com.ralbetec.support.v4.app;

public class FragmentManager extends l {

	FragmentManager(android.support.v4.app.FragmentManager manager) {
		super(manager);
	}

	/** beginTransaction() */
	public p a() {
		return new p(manager.beginTransaction());
	}

	/** findFragmentByTag(String) */
	public Fragment a(String tag) {
		return findFragmentByTag(tag);
	}

	/** The project adds only its own fragments, which are all Fragment stand-ins. */
	public Fragment findFragmentByTag(String tag) {
		return (Fragment) manager.findFragmentByTag(tag);
	}
}
