/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's Fragment. It stands on
 * the real DialogFragment so that the DialogFragment stand-in can also be a Fragment; a fragment
 * added to a container id (as the pager adapters do) is shown in place, not as a dialog.
 */
package com.ralbetec.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class Fragment extends android.support.v4.app.DialogFragment {

	/** getActivity(); the hosts are RalbetecActivity subclasses. */
	public RalbetecActivity l() {
		return (RalbetecActivity) getActivity();
	}

	/** getFragmentManager() */
	public FragmentManager n() {
		return new FragmentManager(getFragmentManager());
	}

	/** getChildFragmentManager() */
	public FragmentManager o() {
		return new FragmentManager(getChildFragmentManager());
	}

	/**
	 * Called right after onActivityCreated by the dialog bases; which member of the library it
	 * was is not known and nothing reads an effect of it, so it does nothing.
	 */
	public void s() {
	}
}
