/*
 * A tab strip whose tabs show images loaded with Picasso from URLs that the adapter supplies.
 * After rebuilding the tabs it calls b(), then waits for the next global layout to read
 * c.getCurrentItem() into e and call b(e, 0).
 */
package com.torderio.android.chat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class DynamicIconTabPageIndicator extends PagerSlidingTabStrip {

	public DynamicIconTabPageIndicator(Context context) {
		super(context);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void a() {
		
		// Tabs are rebuilt from scratch. No tab is added unless the object from c.getAdapter() implements
		// PagerSlidingTabStrip.a_2. Positions with an empty URL go through a(i, 0), and the rest
		// get a new ImageView.
		b_3.removeAllViews();
		d = c.getAdapter().getCount();
		for (int i = 0; i < d; i++) {
			if (c.getAdapter() instanceof PagerSlidingTabStrip.a_2) {
				String url = ((PagerSlidingTabStrip.a_2) c.getAdapter()).a(i);
				// Null and empty strings both take this path.
				if (TextUtils.isEmpty(url) || url == null) {
					c.getAdapter();
					a(i, 0);
				}
				else {
					ImageView img = new ImageView(getContext());
					// Picasso loads asynchronously, so the tab is added with an empty ImageView
					// that fills in once the image arrives.
					Picasso.with(getContext()).load(url).into(img);
					a(i, img);
				}
			}
		}
		
		b();
		
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from API 16 on; either call makes the
				// listener run once per a().
				if (android.os.Build.VERSION.SDK_INT < 16) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				
				DynamicIconTabPageIndicator.this.e = c.getCurrentItem();
				b(e, 0);
				
			}
		});		
		
	}
	
	/**
	 * Performs the same steps as the non-empty URL branch of a(), for a single position.
	 */
	private void addTabWithIcon(int position, String url) {
		ImageView iv = new ImageView(getContext());
		Picasso.with(getContext()).load(url).into(iv);
		a(position, iv);
	}

}
