// Stand-in for the horizontal list library's AbsHListView, which no registry serves as a jar:
// holds the layout params of the list's item views.
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.widget.Gallery;

public abstract class AbsHListView extends AdapterView {

	/** Item layout: as wide as its content, as high as the list. */
	public static class LayoutParams extends Gallery.LayoutParams {
		public LayoutParams() {
			super(WRAP_CONTENT, MATCH_PARENT);
		}
	}

	public AbsHListView(Context context) {
		super(context);
	}
}
