/*
 * Serves as the base of dialog fragments whose subclasses supply only createContentView. The base
 * wraps that view in a RelativeLayout under a circular avatar that overlaps its top edge, and it
 * skins the view with a nine-patch loaded through DaoManager. onCreate fills the shared fields
 * (context, API, settings, DAO, userId), and onCreateView and onActivityCreated rely on them, so
 * they must run in that order. onStart and onConfigurationChanged size the window from the screen:
 * in portrait it is full width less two margins by two thirds of the height, and in landscape it
 * is two thirds of the width by full height less two margins.
 */
package com.torderio.android.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

public abstract class TordeRioBaseDialog extends DialogFragment {
	/**
	 * Set in onCreate from the shared RalbetecApi instance, which is initialised with the hosting
	 * activity.
	 */
	protected RalbetecApi clanManager;
	protected DaoManager daoManager;
	public Context context;
	protected AppSettings userPrefs;
	
	/**
	 * Created in onCreateView and null before that call.
	 */
	public CircularNetworkImageView avatarImage;
	public String userId;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Example: a 1080×1920 px screen at density 3 gives margin 24, so portrait becomes
		// 1032×1280. Integer division drops any remainder.
		int orientation = newConfig.orientation;
		int screenWidth = DeviceUtils.getScreenWidth(context);
		int screenHeight = DeviceUtils.getScreenHeight(context);
		int margin = DeviceUtils.dpToPx(context, 8);
		
		Window window = getDialog().getWindow();
		// Any other orientation value leaves the window size unchanged.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			window.setLayout(screenWidth - margin * 2, screenHeight * 2 / 3);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			window.setLayout(screenWidth * 2 / 3, screenHeight - margin * 2);
		}
	}
	
	/**
	 * Declared final so that subclasses cannot change the window setup.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		Logger.log("TordeRioBaseDialog onStart");
		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.dimAmount = 0.2f;
				wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// Assigning flags replaces every flag already set. FLAG_NOT_TOUCH_MODAL sends
				// touches outside the dialog to the windows behind it.
				wlp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				// WRAP_CONTENT remains only when neither orientation branch below calls setLayout.
				wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(wlp);
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				int screenWidth = DeviceUtils.getScreenWidth(context);
				int screenHeight = DeviceUtils.getScreenHeight(context);
				int margin = DeviceUtils.dpToPx(context, 8);
				
				// Size the dialog relative to the screen for the current orientation
				int orientation = AppUtils.getOrientation(context);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					window.setLayout(screenWidth - margin * 2, screenHeight * 2 / 3);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					window.setLayout(screenWidth * 2 / 3, screenHeight - margin * 2);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		
		clanManager = RalbetecApi.getInstance().init(context);
		// Called each time one of these dialogs is created.
		clanManager.cancelAll();
		
		userPrefs = AppSettings.getInstance().init(context);
		
		daoManager = DaoManager.getInstance(context);
		
		// userId holds the language code that the string look-ups of these screens take. It is
		// read once here; a new language shows after the restart that LanguageFragment makes.
		userId = userPrefs.getLanguage();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The feature must be requested before the dialog installs the returned view, which is why
		// this comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// The content's top margin is a third of this size, so the avatar overlaps the content.
		// Example: at density 2 the avatar is 128 px and the margin is 42 px, so its lower 86 px
		// sits over the content.
		int avatarSize = DeviceUtils.dpToPx(context, 64);
		
		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		avatarImage = new CircularNetworkImageView(context);
		ViewUtils.setBackground(avatarImage, buildAvatarDrawable());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		avatarImage.setLayoutParams(layoutParams);
		
		View contentView = createContentView();
		RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		contentViewParams.setMargins(0, avatarSize / 3, 0, 0);
		contentView.setLayoutParams(contentViewParams);
		Bitmap bmImageBackground = ViewUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_window_background.9.png"));
		// The nine-patch chunk comes from the decoded bitmap, and the empty Rect gives the content
		// no padding.
		ViewUtils.setBackground(contentView, new NinePatchDrawable(getResources(), bmImageBackground, bmImageBackground.getNinePatchChunk(), new Rect(), null));
		mainLayout.addView(contentView);
		
		// Added after the content so that the avatar draws on top of it.
		mainLayout.addView(avatarImage);
		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView, so avatarImage already exists. The same image serves as both
		// the default and the error bitmap.
		avatarImage.setDefaultBitmap(ViewUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_default_avatar.png")));
		avatarImage.setErrorBitmap(ViewUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_default_avatar.png")));
	}
	
	protected abstract View createContentView();
	
	/**
	 * LayerDrawable insets each later layer by the padding of the layers before it. The result is
	 * a 1dp light grey ring around a white disc with a white border.
	 */
	private Drawable buildAvatarDrawable() {
		int strokeWidth = DeviceUtils.dpToPx(context, 1);
		int whiteBorderWidth = DeviceUtils.dpToPx(context, 3);

		ShapeDrawable outerBorder = new ShapeDrawable(new OvalShape());
		outerBorder.getPaint().setColor(Color.parseColor("#e8eaf1"));
		outerBorder.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
		
		ShapeDrawable innerBorder = new ShapeDrawable(new OvalShape());
		innerBorder.getPaint().setColor(Color.WHITE);
		innerBorder.setPadding(whiteBorderWidth, whiteBorderWidth, whiteBorderWidth, whiteBorderWidth);
		
		ShapeDrawable fill = new ShapeDrawable(new OvalShape());
		fill.getPaint().setColor(Color.WHITE);
		
		return new LayerDrawable(new Drawable[] { outerBorder, innerBorder, fill });
	}
}
