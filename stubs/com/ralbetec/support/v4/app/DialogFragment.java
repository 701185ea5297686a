/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's DialogFragment (the
 * Fragment stand-in already stands on it).
 */
package com.ralbetec.support.v4.app;

public class DialogFragment extends Fragment {

	/** show(FragmentTransaction, String) */
	public int a(FragmentTransaction transaction, String tag) {
		return show(transaction, tag);
	}

	public int show(FragmentTransaction transaction, String tag) {
		return show(transaction.transaction, tag);
	}
}
