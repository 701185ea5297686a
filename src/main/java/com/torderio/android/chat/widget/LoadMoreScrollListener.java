/*
 * Reacts only to scroll-state changes and leaves onScroll empty, so it fires once per stop rather
 * than on every frame. The listener must tolerate repeated calls, because every stop at the top
 * calls it again.
 */
package com.torderio.android.chat.widget;

import android.widget.AbsListView;

/**
 * Asks for older items each time a scroll comes to rest at the top of the list, where the oldest
 * messages are.
 */
public class LoadMoreScrollListener implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private final OnLoadMoreListener listener;

	public LoadMoreScrollListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A list that fits on screen also has position 0 first, so every scroll that stops there
		// calls onLoadMore.
		if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
			listener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
