// Stand-in for the floating action menu library's sub action button, which no registry serves as
// a jar: one entry of ActionMenu, a frame around its content view.
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class ActionItem extends FrameLayout {

	public ActionItem(Activity activity, View content) {
		super(activity);
		addView(content);
	}

	public static class Builder {
		private final Activity activity;
		private View content;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContent(View content) {
			this.content = content;
			return this;
		}

		public ActionItem build() {
			return new ActionItem(activity, content);
		}
	}
}
