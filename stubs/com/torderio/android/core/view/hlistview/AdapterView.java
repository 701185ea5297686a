// Stand-in for the horizontal list library's AdapterView, which no registry serves as a jar:
// the base of the horizontal list, handing on to android.widget.Gallery, and the home of its
// item click listener.
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.view.View;

public abstract class AdapterView extends android.widget.Gallery {

	/** Item click listener; it gets the row id of the tapped item. */
	public interface c {
		void a(long id);
	}

	public AdapterView(Context context) {
		super(context);
	}

	/** Sets the item click listener. */
	public void a(final c listener) {
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				listener.a(id);
			}
		});
	}
}
