/*
 * Turns scroll positions into page requests. onScroll checks whether the last item is visible and
 * compares the current item count with the count at the last request before it calls the listener.
 */
package com.torderio.android.core.listener;

import android.widget.AbsListView;

/**
 * Asks its listener for the next page once the last item of the list comes into view. It asks
 * once per list size, so scrolling at the end while a page is on its way asks no second time; a
 * list that has grown (or changed) asks again when its end shows.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * The screens implement the callback under different names; onLoadMore is the one this
     * listener calls, and by default it hands on to the others.
     */
    public interface OnLoadMoreListener {

        /**
         * Runs onRefresh first, then loadNextPage. A screen overrides whichever name it uses, and
         * the other stays a no-op.
         */
        default void onLoadMore() {
            onRefresh();
            loadNextPage();
        }

        default void onRefresh() {
        }

        default void loadNextPage() {
        }
    }

    public interface LoadMoreListener extends OnLoadMoreListener {
    }

    private final OnLoadMoreListener listener;

    /** The item count when the last page was asked for; -1 before the first ask. */
    private int requestedCount = -1;

    /**
     * listener must not be null, because onScroll calls it without a check.
     */
    public EndlessScrollListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // An empty list is still waiting for its first page, which its screen asks for itself.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != requestedCount) {
            // The count is recorded before the callback runs. Worked case: with 20 items, a first
            // visible item of 12 and 8 visible items, 12 + 8 = 20, and 20 differs from -1, so it
            // asks and records 20. Later scrolls at 20 items ask nothing until the count changes,
            // for example to 40.
            requestedCount = totalItemCount;
            listener.onLoadMore();
        }
    }
}
