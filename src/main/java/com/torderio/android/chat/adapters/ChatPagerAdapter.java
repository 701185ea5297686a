/*
 * Supplies a two-page chat pager: position 0 builds a new players list fragment and any other
 * position builds a new clan list fragment. Page titles come from DaoManager strings in the
 * language read at construction, and the page count is the length of that title array, so getItem
 * and the titles must keep the same order.
 */
package com.torderio.android.chat.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torderio.android.chat.ChatPlayerListFragment;
import com.torderio.android.chat.ClanChatListFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppSettings;

public final class ChatPagerAdapter extends FragmentStatePagerAdapter {

	private String[] titles;

	public ChatPagerAdapter(FragmentManager fm, Context ctx) {
		super(fm);

		DaoManager daoManager = DaoManager.getInstance(ctx);
		String language = AppSettings.getInstance().forContext(ctx).getLanguage();

		// Titles are resolved once, in the language set when the adapter is built. Index 0 must
		// stay the players title to match getItem().
		titles = new String[] { daoManager.getStringByKey("players", language),
				daoManager.getStringByKey("clans", language) };
	}

	@Override
	public Fragment getItem(int position) {
		// Every position other than 0 yields the clan list, so a third title would add a page
		// showing clans again.
		if (position == 0) {
			return ChatPlayerListFragment.newInstance();
		}
		return ClanChatListFragment.newInstance();
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
