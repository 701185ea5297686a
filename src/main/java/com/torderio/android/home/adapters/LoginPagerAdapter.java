/*
 * Backs a two-page pager whose page 0 is the login form and page 1 the registration tab, with
 * fixed English titles.
 */
package com.torderio.android.home.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torderio.android.home.LoginFragment;
import com.torderio.android.home.RegisterTabFragment;

public final class LoginPagerAdapter extends FragmentPagerAdapter {

    private static final String loginTitle = "Login";

    private static final String registerTitle = "Register";

    public LoginPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        // FragmentPagerAdapter asks for a page only when the FragmentManager does not already hold
        // it, so instances are not made on every swipe.
        return index == 0 ? LoginFragment.newInstance() : RegisterTabFragment.newInstance();
    }

    @Override
    public int getCount() {
        // The count is fixed at 2 and must match the two cases in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? loginTitle : registerTitle;
    }

}
