/*
 * Shows a dialog with a tab strip above a paged view whose pages come from LoginPagerAdapter,
 * sized to its content's width and a fixed height. Opening it records a "login_without_torderio"
 * screen view. Closing it notifies listeners on the default event bus.
 */
package com.torderio.android.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.home.adapters.LoginPagerAdapter;

/**
 * Show list login tabs
 * 
 */
public final class LoginTabsDialog extends BaseDialogFragment {

	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;

	/**
	 * Generate new instance for this dialog
	 */
	public static LoginTabsDialog newInstance() {
		return new LoginTabsDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs after super.onStart, which shows the dialog, so the size replaces the window's
		// default layout; the height is fixed at 312dp while the width follows the content.
		getDialog().getWindow()
				.setLayout(LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(context, 312));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// request no title
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// root view
		RelativeLayout rootView = new RelativeLayout(context);
		rootView.setBackgroundColor(Color.parseColor("#f4f4f6"));
		rootView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// tab strip
		tabStrip = new PagerSlidingTabStrip(context);
		// The id lets the pager's BELOW rule place the pages under the 48dp strip.
		ViewUtils.assignId(tabStrip);
		tabStrip.b(Color.parseColor("#1d67f1"));
		tabStrip.a(Color.parseColor("#e8eaf1"));
		tabStrip.a();
		RelativeLayout.LayoutParams tbParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 48));
		tabStrip.setLayoutParams(tbParams);

		// pager
		viewPager = new ViewPager(context);
		ViewUtils.assignId(viewPager);
		viewPager.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams pgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pgParams.addRule(RelativeLayout.BELOW, tabStrip.getId());
		viewPager.setLayoutParams(pgParams);
		// The child fragment manager nests the page fragments under this dialog rather than the
		// activity, so they follow this dialog's lifecycle.
		viewPager.setAdapter(new LoginPagerAdapter(getChildFragmentManager()));

		// add
		tabStrip.a(viewPager);
		rootView.addView(tabStrip);
		rootView.addView(viewPager);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The screen view is sent each time a view is created for this dialog, after the base
		// class has handled the new view.
		requestManager.trackScreenView("login_without_torderio");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Every dismissal posts FinishTordeRioActivity to the event bus, whatever closed the dialog.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}
}
