package com.torderio.android.media.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torderio.android.media.OnlinePhotoFragment;
import com.torderio.android.media.PhotoGridFragment;

/**
 * Exactly two pages: online photos at position 0, local photos after it.
 */
public final class PhotoPagerAdapter extends FragmentPagerAdapter {
	
	private static final String ONLINE_TITLE = "ONLINE PHOTOS";
	private static final String LOCAL_TITLE = "LOCAL PHOTOS";

	public PhotoPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/** Returns the page fragment: online photos first, local photos otherwise. */
	@Override
	public Fragment getItem(int position) {
		// Every position other than 0 returns the local page, so getCount() must stay at 2 to avoid extra
		// local pages.
		switch (position) {
		case 0:
			return OnlinePhotoFragment.newInstance();
		default:
			return PhotoGridFragment.newInstance();
		}
	}

	/** Returns the number of pages. */
	@Override
	public int getCount() {
		return 2;
	}
	
	/** Returns the page title. */
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles must follow the same position mapping as getItem().
		switch (position) {
		case 0:
			return ONLINE_TITLE;
		default:
			return LOCAL_TITLE;
		}
	}

}
