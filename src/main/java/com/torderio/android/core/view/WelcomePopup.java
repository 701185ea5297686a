/*
 * Builds a banner of a circular avatar next to a localized welcome line and adds it as its own
 * window at the top centre of the screen. The transparent outer layout is what the WindowManager
 * adds and removes, while the inner banner is what gets animated. Timeline: the enter animation
 * starts at once, the exit animation starts 2100ms later, and the window is removed 1500ms after
 * that. Removal can come from that timer or from the activity's decor view detaching, so both
 * paths check for a parent first.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.ViewUtils;

/**
 * Shows itself as soon as it is constructed. It adds its own window, plays an enter animation and
 * exit animation, then removes the window on a timer, or with the activity's window if that goes
 * first. Callers never show or dismiss it.
 */
public final class WelcomePopup extends FrameLayout {

    /**
     * Rotation length in milliseconds; the fades use 900ms, so each fade outlasts its rotation by
     * 300ms.
     */
    private static final int ANIMATION_DURATION = 600;
    private DaoManager daoManager;
    WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    AnimatorSet animatorSet;

    @SuppressWarnings("deprecation")
    public WelcomePopup(final Activity activity, String userName,
                        String avatarURL) {
        super(activity);

		// The locale selects which translation of the welcome format string is used below.
		String locale = AppSettings.getInstance().getSettings(activity)
				.getLocale();

		daoManager = DaoManager.getInstance(activity);
		windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		// FLAG_NOT_FOCUSABLE keeps key focus with the activity underneath, and TRANSLUCENT lets
		// the transparent outer layout show through.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		int imageSize = DeviceUtils.dpToPx(activity, 48f);
		int imagePadding = DeviceUtils.dpToPx(activity, 8f);

		// Create the general layout container
		final LinearLayout outerLayout = new LinearLayout(activity);
		outerLayout.setOrientation(LinearLayout.HORIZONTAL);
		outerLayout.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		outerLayout.setLayoutParams(viewParams);

		final LinearLayout welcomeLayout = new LinearLayout(activity);
		welcomeLayout.setOrientation(LinearLayout.HORIZONTAL);
        welcomeLayout.setBackgroundColor(Color.parseColor("#2C3E50"));
        viewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        welcomeLayout.setLayoutParams(viewParams);

        // Construct the view for the avatar
        final CircularNetworkImageView userAvatar = new CircularNetworkImageView(
                activity);
        viewParams = new FrameLayout.LayoutParams(imageSize, imageSize);
        userAvatar.setLayoutParams(viewParams);
        userAvatar.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        // Both the default and the error image are the same bundled avatar, so a pending or failed
        // URL load shows the same picture.
        userAvatar.setDefaultImageBitmap(ViewUtils.decodeImage(daoManager.getImageByName("com_torderio_default_avatar.png")));
        userAvatar.setErrorImageBitmap(ViewUtils.decodeImage(daoManager.getImageByName("com_torderio_default_avatar.png")));
        userAvatar.setImageUrl(avatarURL, RequestManager.getImageLoader());

        // Construct the view for user name
        TextView userNameText = new TextView(activity);
        userNameText.setGravity(Gravity.CENTER_VERTICAL);
        // The text is four avatar sizes wide (4 × 48dp = 192dp) and as tall as the avatar, so the
        // line sits level with the image.
        viewParams = new FrameLayout.LayoutParams(imageSize * 4, imageSize);
        userNameText.setLayoutParams(viewParams);
        userNameText.setSingleLine(true);
        userNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        userNameText.setTextSize(14f);
        userNameText.setTextColor(Color.WHITE);
        // The welcome string is a format pattern; userName fills its placeholder through
        // String.format.
        userNameText.setText(String.format(daoManager.getStringByKey("welcome", locale), userName));

        welcomeLayout.addView(userAvatar);
        welcomeLayout.addView(userNameText);
        outerLayout.addView(welcomeLayout);
        windowManager.addView(outerLayout, layoutParams);
        // If the activity's window goes away before the timer fires, this removes the popup so it
        // does not outlive the activity. The parent check skips the removal when the timer has
        // already done it.
        activity.getWindow().getDecorView().addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
            }

            public void onViewDetachedFromWindow(View v) {
                if (outerLayout.getParent() != null) {
                    windowManager.removeView(outerLayout);
                }
            }
        });

        // Once the popup is added, start the animation
        animatorSet = new AnimatorSet();
        ViewHelper.setPivotX(welcomeLayout, welcomeLayout.getWidth() / 2);
        // A pivot on the top edge makes rotationX from -90 to 0 swing the banner down as if hinged
        // at the top.
        ViewHelper.setPivotY(welcomeLayout, 0);

        // Rotate in
        ObjectAnimator rotateInAnimator = ObjectAnimator.ofFloat(welcomeLayout,
                "rotationX", -90f, 0f).setDuration(ANIMATION_DURATION);
        ObjectAnimator fadeInAnimator = ObjectAnimator
                .ofFloat(welcomeLayout, "alpha", 0f, 1f).setDuration(900);

        // Rotation and fade run together, so the enter animation ends after 900ms.
        animatorSet.playTogether(rotateInAnimator, fadeInAnimator);
        animatorSet.start();

        // Rotate out the popup after a delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ViewHelper.setPivotX(welcomeLayout, welcomeLayout.getWidth() / 2);
                ViewHelper.setPivotY(welcomeLayout, 0);

                // Rotate out
                ObjectAnimator rotateOutAnimator = ObjectAnimator
                        .ofFloat(welcomeLayout, "rotationX", 0f, -90f).setDuration(
                                ANIMATION_DURATION);
                ObjectAnimator fadeOutAnimator = ObjectAnimator
                        .ofFloat(welcomeLayout, "alpha", 1f, 0f).setDuration(900);

                // Exit mirrors the entry: rotationX from 0 to -90 and alpha from 1 to 0, on the
                // same shared AnimatorSet.
                animatorSet.playTogether(rotateOutAnimator, fadeOutAnimator);
                animatorSet.start();

                // Remove the popup once animation is done
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (outerLayout.getParent() != null) {
                            windowManager.removeView(outerLayout);
                        }
                    }
                }, 1500);
            }
        }, 2100);
    }
}
