/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's FragmentActivity.
 */
package com.ralbetec.support.v4.app;

import android.support.v4.app.FragmentActivity;

public class RalbetecActivity extends FragmentActivity {

	/** getSupportFragmentManager() */
	public FragmentManager d() {
		return new FragmentManager(getSupportFragmentManager());
	}
}
