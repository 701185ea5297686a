// Stand-in for the floating action menu library's FloatingActionButton, which no registry serves
// as a jar: a frame around the button's content view. build() leaves it unattached; the caller
// places it (SdkFloatingButton adds it to the WindowManager).
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatingActionButton extends FrameLayout {

	public FloatingActionButton(Activity activity, View content) {
		super(activity);
		addView(content);
	}

	/**
	 * The button as a whole takes every touch, so a clickable content view does not keep the
	 * touches from the button's own touch and click listeners.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	public static class Builder {
		private final Activity activity;
		private View content;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setView(View content) {
			this.content = content;
			return this;
		}

		/**
		 * The library's build() attaches the new button to the activity's content view itself;
		 * this one adds it to nothing.
		 */
		public FloatingActionButton build() {
			return new FloatingActionButton(activity, content);
		}
	}
}
