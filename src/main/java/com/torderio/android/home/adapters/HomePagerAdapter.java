/*
 * Feeds a view pager two fragment pages, a players page and a clan list page, with titles looked
 * up through DaoManager in the saved language.
 */
package com.torderio.android.home.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.home.ClanListFragment;
import com.torderio.android.home.PlayersFragment;

public final class HomePagerAdapter extends
        FragmentStatePagerAdapter {

    /**
     * Localised titles resolved once in the constructor; their length is the page count.
     */
    private String[] titles;

    public HomePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        DaoManager daoManager = DaoManager.getInstance(context);
        String language = AppSettings.getInstance().init(context).getLanguage();
        titles = new String[] {daoManager.getStringByKey("user_info", language),
                daoManager.getStringByKey("transactions", language)};
    }

    @Override
    public Fragment getItem(int index) {
        // Index 0 gives the players page and every other index the clan list, with a new fragment
        // made on each call.
        return index == 0 ? PlayersFragment
                .newInstance() : ClanListFragment.newInstance();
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
