/*
 * Shows one dialog fragment, picked by the DialogType intent extra, over a transparent window with
 * no title. onCreate registers with the default EventBus, removes any fragment already holding
 * that tag, and shows the matching dialog in a transaction added to the back stack. Only
 * UPDATE_INFO reads more extras and passes them on. The activity finishes when a
 * FinishTordeRioActivity event arrives, and onDestroy unregisters it and then posts ShowSDKButton.
 */
package com.torderio.android.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.torderio.android.chat.ChatListFragment;
import de.greenrobot.event.EventBus;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.home.LoginTabsDialog;
import com.torderio.android.home.LoginWithTordeRioFragment;
import com.torderio.android.home.UpdateInfoDialog;
import com.torderio.android.leaderboard.LeaderboardDialog;

public class TordeRioActivity extends FragmentActivity {

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// setFinishOnTouchOutside exists only from API 11, and the NewApi lint suppression above
		// depends on this guard.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		}

		// Registration lets onEventMainThread below receive FinishTordeRioActivity events until
		// onDestroy.
		EventBus.getDefault().register(this);

		final RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mainLayout);

		String type = getIntent().getStringExtra("com.torderio.android.DialogType");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Dropping an earlier fragment under the same tag keeps two copies of one dialog from
		// stacking.
		Fragment prev = getSupportFragmentManager().findFragmentByTag(type);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(type);

		// show(ft, tag) commits the transaction. A type that matches no branch shows nothing and
		// leaves the empty transparent activity open.
		if (type.equals("LOGIN_WITH_TORDERIO"))
			LoginWithTordeRioFragment.newInstance().show(ft, type);
		else if (type.equals("LOGIN_WITHOUT_TORDERIO"))
			LoginTabsDialog.newInstance().show(ft, type);
		else if (type.equals("UPDATE_INFO")) {
			String accessToken = getIntent().getStringExtra("access_token");
			String email = getIntent().getStringExtra("email");
			// A missing email becomes "". shouldUpdatePassword defaults to true and fromGameSDK to
			// false, while accessToken and username stay null when absent.
			if (email == null) {
				email = "";
			}
			boolean shouldUpdatePassword = getIntent().getBooleanExtra(
					"shouldUpdatePassword", true);
			String username = getIntent().getStringExtra("username");
			boolean fromGameSDK = getIntent().getBooleanExtra("fromGameSDK",
					false);
			UpdateInfoDialog.newInstance(accessToken, email,
					shouldUpdatePassword, username, fromGameSDK).show(ft,
					type);
		} else if (type.equals(TordeRioSubType.TYPE_HOME))
			HomeFragment.newInstance().show(ft, type);
		else if (type.equals(TordeRioSubType.TYPE_CHAT))
			ChatListFragment.newInstance().show(ft, type);
		else if (type.equals(TordeRioSubType.TYPE_LEADERBOARD))
			LeaderboardDialog.newInstance().show(ft, type);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Unregistering first means this activity never receives its own ShowSDKButton. The post
		// happens on every destroy, including one caused by FinishTordeRioActivity.
		EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
	}

	/**
	 * Reached through the registration in onCreate whenever a FinishTordeRioActivity event is
	 * posted.
	 */
	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity event) {
		finish();
	}
}
