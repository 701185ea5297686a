// Stand-in for the floating action menu library's menu, which no registry serves as a jar: a
// click on the attached view opens the menu, which shows its items in a row beside that view,
// each in a window of its own, and a second click closes it. The attached view must itself be a
// window added through the WindowManager (as SdkFloatingButton adds its button).
package com.torderio.android.core.floatingactionbutton;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ActionMenu {

	public interface MenuListener {
		void onMenuOpened();

		void onMenuClosed();
	}

	private final Activity activity;
	private final View attachedView;
	private final List<Item> items;
	private final MenuListener listener;
	private boolean open;

	ActionMenu(Activity activity, View attachedView, List<Item> items, MenuListener listener) {
		this.activity = activity;
		this.attachedView = attachedView;
		this.items = items;
		this.listener = listener;
		attachedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (open) {
					close(true);
				} else {
					open();
				}
			}
		});
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Places the items in a row level with the attached view, on the side of it that faces the
	 * middle of the screen. An item with no size of its own takes the attached view's size.
	 */
	private void open() {
		WindowManager windowManager = activity.getWindowManager();
		WindowManager.LayoutParams buttonParams = (WindowManager.LayoutParams) attachedView.getLayoutParams();
		int gap = attachedView.getWidth() / 4;
		boolean toRight = buttonParams.x + attachedView.getWidth() / 2
				< activity.getResources().getDisplayMetrics().widthPixels / 2;
		int x = toRight ? buttonParams.x + attachedView.getWidth() + gap : buttonParams.x - gap;
		for (Item item : items) {
			int width = item.width > 0 ? item.width : attachedView.getWidth();
			int height = item.height > 0 ? item.height : attachedView.getHeight();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
					buttonParams.type, buttonParams.flags, PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.x = toRight ? x : x - width;
			params.y = buttonParams.y + (attachedView.getHeight() - height) / 2;
			x = toRight ? x + width + gap : x - width - gap;
			windowManager.addView(item.view, params);
		}
		open = true;
		listener.onMenuOpened();
	}

	/** Removes the items' windows; they go at once, animated or not. */
	public void close(boolean animated) {
		WindowManager windowManager = activity.getWindowManager();
		for (Item item : items) {
			windowManager.removeView(item.view);
		}
		open = false;
		listener.onMenuClosed();
	}

	static final class Item {
		final ActionItem view;
		final int width;
		final int height;

		Item(ActionItem view, int width, int height) {
			this.view = view;
			this.width = width;
			this.height = height;
		}
	}

	public static class Builder {
		private final Activity activity;
		private final List<Item> items = new ArrayList<Item>();
		private View attachedView;
		private MenuListener listener;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		/** Adds an item; a width or height of 0 takes the attached view's. */
		public Builder show(ActionItem item, int width, int height) {
			items.add(new Item(item, width, height));
			return this;
		}

		/** The view whose clicks open and close the menu. */
		public Builder attach(View view) {
			attachedView = view;
			return this;
		}

		public Builder setMenuListener(MenuListener listener) {
			this.listener = listener;
			return this;
		}

		public ActionMenu build() {
			return new ActionMenu(activity, attachedView, items, listener);
		}
	}
}
