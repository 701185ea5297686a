/*
 * Builds a full-screen chat dialog in code, with a back button at the top left, a tab strip below
 * it and a ViewPager filling the rest. The strip is bound to the pager so tabs and pages stay in
 * step, and pages come from ChatPagerAdapter through the child fragment manager. Once the activity
 * is created it sets the header avatar image and the search key, and tapping the back button
 * dismisses the dialog.
 */
package com.torderio.android.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.adapters.ChatPagerAdapter;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;

public final class ChatTabFragment extends TordeRioBaseDialog implements
		View.OnClickListener {

	private static final String BACKGROUND_COLOR = "#f4f4f6";
	private static final String ACCENT_COLOR = "#1d67f1";

	private ImageView backButton;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;

	private static ChatTabFragment newInstance() {
		return new ChatTabFragment();
	}

	@Override
	protected View createContentView() {
		// Sizes are given in dp and converted to pixels for the device; buttonHeight is reused as
		// the tab strip height so both rows match.
		int buttonWidth = DeviceUtils.dpToPx(context, 48.0F);
		int buttonHeight = DeviceUtils.dpToPx(context, 36.0F);
		int margin = DeviceUtils.dpToPx(context, 8.0F);

		RelativeLayout content = new RelativeLayout(context);
		content.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		backButton = new ImageView(context);
		// Ids are generated because the BELOW rules place the strip and the pager relative to the
		// ids of the views above them.
		ViewUtils.generateId(backButton);
		ViewUtils.setImageAsset(backButton, daoManager,
				"btn_menu_back.png");
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		buttonParams.setMargins(margin, margin, 0, 0);
		backButton.setLayoutParams(buttonParams);
		backButton.setClickable(true);
		backButton.setOnClickListener(this);

		tabStrip = new PagerSlidingTabStrip(context);
		ViewUtils.generateId(tabStrip);
		tabStrip.b(Color.parseColor(ACCENT_COLOR));
		tabStrip.a();
		tabStrip.a(Color.parseColor("#e8eaf1"));
		RelativeLayout.LayoutParams tabStripParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
		tabStripParams.addRule(RelativeLayout.BELOW, backButton.getId());
		tabStrip.setLayoutParams(tabStripParams);

		viewPager = new ViewPager(context);
		ViewUtils.generateId(viewPager);
		viewPager.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		vpParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
		viewPager.setLayoutParams(vpParams);

		// The child fragment manager is used because the pages are fragments nested inside this
		// dialog fragment; the adapter is attached before the strip is bound to the pager.
		viewPager.setAdapter(new ChatPagerAdapter(getChildFragmentManager(), context));
		tabStrip.setViewPager(viewPager);

		// Placement comes from the relative layout rules, not from the order in which the children
		// are added.
		content.addView(backButton);
		content.addView(tabStrip);
		content.addView(viewPager);

		return content;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// avatarImage, daoManager and clanManager come from the base dialog, so this runs after
		// super.onActivityCreated.
		ViewUtils.setImageAsset(avatarImage, daoManager,
				"head_chat.png");

		clanManager.setSearchKey("search_chat");
	}

	@Override
	public void onClick(View view) {
		// The identity check lets only the back button dismiss the dialog.
		if (view == backButton) {
			dismiss();
		}
	}

}
