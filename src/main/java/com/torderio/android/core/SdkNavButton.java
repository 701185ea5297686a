/*
 * Shows one image in the action menu and, when tapped, records an event through the tracker and
 * opens a dedicated activity for its type. The type string given at construction selects both the
 * image looked up in the DaoManager and the DialogType extra on the intent. After starting the
 * activity, it posts a HideSDKButton event on the default EventBus.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.core.api.RalbetecApi;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.ViewUtils;

/**
 * Menu entry that opens TordeRioActivity for HOME, CHAT or LEADERBOARD. type must be non-null
 * because equals is called on it.
 */
public final class SdkNavButton extends FrameLayout implements
	View.OnClickListener {
    private ImageView buttonImage;

    // instance
    private AppSettings settings;
    private RalbetecApi tracker;
    private DaoManager daoManager;

    // default
    private Activity activity;
    private String type;

    private void setType(String type) {
	this.type = type;
    }

    private String getType() {
	return type;
    }

    @SuppressWarnings("deprecation")
    public SdkNavButton(Activity activity, String type) {
	super(activity);

	this.activity = activity;
	this.type = type;

	settings = (AppSettings.getInstance()).init(activity);
	tracker = (RalbetecApi.getInstance()).init(activity);
	daoManager = DaoManager.getInstance(activity);

	buttonImage = new ImageView(activity);
	buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
	buttonImage.setClickable(true);
	buttonImage.setOnClickListener(this);

	buttonImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.MATCH_PARENT));

	String image = "";
	// Each of the three types maps to its own image name, which is looked up in the DaoManager and
	// then decoded by ViewUtils.loadBitmap.
	if (type.equals("HOME")) {
	    image = daoManager.getImageByName("ic_sdk_button_user.png");
	} else if (type.equals("CHAT")) {
	    image = daoManager.getImageByName("com_torderio_sdk_button_chat.png");
	} else if (type.equals("LEADERBOARD")) {
	    image = daoManager.getImageByName("com_torderio_sdk_button_lb.png");
	}

	buttonImage.setImageBitmap(ViewUtils.loadBitmap(image));
	this.addView(buttonImage);
    }

    @Override
    public void onClick(View v) {

	Intent intent = new Intent(activity, TordeRioActivity.class);

	// A type other than the three still starts the activity, but the intent carries no DialogType
	// extra.
	if (type.equals("HOME")) {
	    tracker.trackTordeRioEvent("home");
	    intent.putExtra("com.torderio.android.DialogType", "HOME");
	} else if (type.equals("CHAT")) {
	    tracker.trackTordeRioEvent("chat");

	    // When that package is installed, chat opens only if the current user ID matches the
	    // linked one. TextUtils.equals counts two nulls as equal, so a user with neither ID set
	    // also passes. Both branches set the same CHAT extra.
	    if (AppUtils.isPackageInstalled(activity, "com.ralbetec.torderio")) {

		if (!TextUtils.equals(settings.getUserId(),
			settings.getLinkedUserId())) {
		    // accounts differ: tell the user and stop
		    DialogHelper
			    .showMessage(
				    activity,
				    daoManager.getStringByKey("diff_account",
					    settings.getLanguage()));

		    // Returning here skips both the activity start and the HideSDKButton post.
		    return;
		}

		intent.putExtra("com.torderio.android.DialogType", "CHAT");
	    } else {
		intent.putExtra("com.torderio.android.DialogType", "CHAT");
	    }
	} else if (type.equals("LEADERBOARD")) {
	    tracker.trackTordeRioEvent("leaderboard");
	    intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
	}

	activity.startActivity(intent);

	// Posted after startActivity, on every path that reaches it.
	EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
    }

}
