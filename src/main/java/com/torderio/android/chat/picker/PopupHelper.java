/*
 * Builds wrap-size, focusable popups that close at once on a touch outside them. It also places a
 * layout centered across the screen with its bottom edge on the parent's top. showPopup measures
 * the layout to learn its size before showing it.
 */
package com.torderio.android.chat.picker;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torderio.android.core.util.AppUtils;

public final class PopupHelper {

	private static PopupWindow createPopup(Context context) {
		final PopupWindow popup = new PopupWindow(context);
		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Unlike PickerPopup, the popup is dismissed at once, with no delay.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popup.dismiss();
					return true;
				}
				return false;
			}
		});
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		return popup;
	}

	// Centers the popup horizontally on screen, just above the parent view
	private static void showPopup(Context context, PopupWindow popup,
			View layout, View parent, int xOffset, int yOffset) {
		final int[] location = new int[2];
		parent.getLocationOnScreen(location);
		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ parent.getWidth(), location[1] + parent.getHeight());

		layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		final int layoutWidth = layout.getMeasuredWidth();
		final int layoutHeight = layout.getMeasuredHeight();

		// For example, a screen width of 1080 and a layout width of 400 give x 340 plus xOffset. A
		// parent top of 1200 and a layout height of 300 give y 900 plus yOffset.
		popup.showAtLocation(parent, 0,
				(AppUtils.getScreenWidth(context) - layoutWidth) / 2 + xOffset,
				anchorRect.top - layoutHeight + yOffset);
	}
}
