// Stand-in for the horizontal list library's HListView, which no registry serves as a jar: a
// horizontally scrolling list of adapter views over android.widget.Gallery.
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.widget.SpinnerAdapter;

/**
 * Gallery centre-locks the selected item, unlike the library's freely scrolling HListView.
 */
public class HListView extends AbsHListView {

	public HListView(Context context) {
		super(context);
		// Items keep their own look; the framework default fades all but the selected one.
		setUnselectedAlpha(1f);
	}

	/** Sets the gap between two items, in pixels. */
	public void m(int width) {
		setSpacing(width);
	}

	/** Sets the adapter that supplies the item views. */
	public void a(SpinnerAdapter adapter) {
		setAdapter(adapter);
	}
}
