/*
 * Stand-in for the renamed support library: the second name of support-v4 19.1.0's
 * FragmentTransaction, with the same members as the FragmentTransaction stand-in.
 */
package com.ralbetec.support.v4.app;

public class p extends FragmentTransaction {

	p(android.support.v4.app.FragmentTransaction transaction) {
		super(transaction);
	}
}
