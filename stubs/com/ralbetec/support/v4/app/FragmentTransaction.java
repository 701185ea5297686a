/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's FragmentTransaction.
 */
package com.ralbetec.support.v4.app;

public class FragmentTransaction {
	final android.support.v4.app.FragmentTransaction transaction;

	FragmentTransaction(android.support.v4.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** remove(Fragment) */
	public FragmentTransaction a(Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** hide(Fragment) */
	public FragmentTransaction b(Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	/** addToBackStack(String) */
	public FragmentTransaction a(String name) {
		return addToBackStack(name);
	}

	public FragmentTransaction addToBackStack(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	/** commit() */
	public int h() {
		return transaction.commit();
	}
}
