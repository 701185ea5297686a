/*
 * Stand-in for the renamed support library: the second name of support-v4 19.1.0's
 * FragmentManager; it holds the real manager, which the pager adapters hand on to.
 */
package com.ralbetec.support.v4.app;

public class l {
	final android.support.v4.app.FragmentManager manager;

	l(android.support.v4.app.FragmentManager manager) {
		this.manager = manager;
	}
}
