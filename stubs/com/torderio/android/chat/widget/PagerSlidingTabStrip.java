// Stand-in for the tab strip library's PagerSlidingTabStrip as copied into the chat package,
// which no registry serves as a jar: a row of tabs bound to a ViewPager, one per page. Tapping a
// tab selects its page, and a line under the tabs follows the pager as it scrolls. Subclasses
// (DynamicIconTabPageIndicator) rebuild the tabs their own way by overriding a().
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;


public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** An adapter that shows its pages as icons rather than titles. */
	public interface a_2 {
		/** URL of the icon of the page at position; empty when the page has none. */
		String a(int position);

		/** Drawable resource shown for a page without an icon URL; 0 for none. */
		int f();
	}

	/** tabsContainer */
	LinearLayout b_3;
	/** the bound pager */
	ViewPager c;
	/** tabCount */
	int d;
	/** currentPosition */
	int e;

	private float currentPositionOffset;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		// The attributes are not read, so XML cannot set colors or sizes; the library's strip
		// reads them and defaults to an 8dp indicator, a 2dp underline and 24dp tab padding.
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		b_3 = new LinearLayout(context);
		b_3.setOrientation(LinearLayout.HORIZONTAL);
		addView(b_3, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		tabPadding = dp(12);
	}

	/** Binds the strip to the pager, whose adapter must be set first, and builds the tabs. */
	public void setViewPager(ViewPager pager) {
		// The library throws IllegalStateException for a pager without an adapter, but here a()
		// fails on the null adapter instead.
		c = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				e = position;
				currentPositionOffset = positionOffset;
				View tab = b_3.getChildAt(position);
				if (tab != null) {
					b(position, (int) (positionOffset * tab.getWidth()));
				}
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		a();
	}

	/** notifyDataSetChanged(): builds one tab per page of the pager's adapter. */
	public void a() {
		b_3.removeAllViews();
		PagerAdapter adapter = c.getAdapter();
		d = adapter.getCount();
		for (int i = 0; i < d; i++) {
			if (adapter instanceof a_2) {
				a(i, ((a_2) adapter).f());
			} else {
				TextView tab = new TextView(getContext());
				tab.setText(adapter.getPageTitle(i));
				tab.setGravity(Gravity.CENTER);
				tab.setSingleLine();
				a(i, tab);
			}
		}
		b();
		e = c.getCurrentItem();
		currentPositionOffset = 0f;
		invalidate();
	}

	/** addIconTab(position, resId) */
	void a(int position, int resId) {
		ImageButton tab = new ImageButton(getContext());
		tab.setImageResource(resId);
		a(position, tab);
	}

	/** addTab(position, tab): a tap on the tab selects its page. */
	void a(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				c.setCurrentItem(position);
			}
		});
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		b_3.addView(tab, position, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT));
	}

	/** updateTabStyles(): plain tab backgrounds and title text. */
	void b() {
		for (int i = 0; i < b_3.getChildCount(); i++) {
			View tab = b_3.getChildAt(i);
			tab.setBackgroundColor(0x00000000);
			if (tab instanceof TextView) {
				((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				((TextView) tab).setTextColor(0xFF666666);
			}
		}
	}

	/** scrollToChild(position, offset): keeps the tab at position, moved on by offset pixels, in view. */
	void b(int position, int offset) {
		if (d == 0) {
			return;
		}
		// The library subtracts a fixed scroll offset only when past the first tab at rest, and
		// skips repeated scrolls; this always subtracts tabPadding.
		scrollTo(b_3.getChildAt(position).getLeft() + offset - tabPadding, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Unlike the library's strip, this draws no dividers between tabs.
		int height = getHeight();
		paint.setColor(0x1A000000);
		canvas.drawRect(0, height - underlineHeight, b_3.getWidth(), height, paint);

		View tab = b_3.getChildAt(e);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = b_3.getChildAt(e + 1);
		if (next != null && currentPositionOffset > 0f) {
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		paint.setColor(0xFF666666);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
