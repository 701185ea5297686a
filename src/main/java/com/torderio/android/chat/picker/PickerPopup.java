/*
 * Base for popups that wrap a content view supplied by a subclass, with a nine-patch background
 * and delayed dismissal on outside touches. Both constructors share setup, which reads the
 * background image through DaoManager, calls createContentView and installs the touch interceptor.
 * showAtLocation then places the popup beside its parent view.
 */
package com.torderio.android.chat.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppUtils;

public abstract class PickerPopup extends PopupWindow {
	/**
	 * Milliseconds, as passed to postDelayed.
	 */
	private static final int DISMISS_DELAY = 200;

	private Context context;

	protected DaoManager daoManager;

	/**
	 * Created with the constructing thread's Looper, so the popup must be built on a thread that
	 * has one, such as the main thread.
	 */
	private Handler handler = new Handler();

	private View contentView;

	public PickerPopup(Context context) {
		setup(context, null);
	}

	public PickerPopup(Context context, FragmentManager fm) {
		setup(context, fm);
	}

	@SuppressWarnings("unused")
	private void initialize(Context context) {
		setup(context, null);
	}

	private void setup(Context context, FragmentManager fm) {
		this.context = context;
		daoManager = DaoManager.getInstance(context);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(android.R.anim.accelerate_decelerate_interpolator);

		// The stored image string is decoded into a bitmap, and its nine-patch chunk lets the
		// background stretch around the content.
		final Bitmap background = AppUtils.decodeBitmapFromBase64(
				daoManager.getImageByName("com_torderio_window_background.9.png").toString());
		setBackgroundDrawable(new NinePatchDrawable(context.getResources(),
				background, background.getNinePatchChunk(), new Rect(), null));

		// Runs from the superclass constructor, so any field a subclass sets in its own
		// declarations or constructor is still unset here.
		contentView = createContentView(context, fm);

		setContentView(contentView);
		setTouchable(true);
		setOutsideTouchable(true);
		setFocusable(true);

		// Touches outside the popup dismiss it after a short delay
		setTouchInterceptor(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, DISMISS_DELAY);
					return true;
				}
				return false;
			}
		});

	}

	// The requested x/y are ignored: the popup is placed left of the parent, at half the screen height
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		final int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// For example, a parent at x 600 that is 200 wide gives x 400, and a screen height of 1920
		// gives y 960.
		super.showAtLocation(parent, gravity,
				location[0] - parent.getWidth(),
				AppUtils.getScreenHeight(context) / 2);
	}

	public abstract View createContentView(Context context, FragmentManager fm);

}
