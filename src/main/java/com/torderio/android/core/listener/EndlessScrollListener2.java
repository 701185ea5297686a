/*
 * Uses the same paging trigger as its parent; only the callback names differ.
 */
package com.torderio.android.core.listener;

/**
 * The same paging as EndlessScrollListener for the screens whose callback is named onLoadMore,
 * reloadPlayers or buildAvatarDrawable.
 */
public class EndlessScrollListener2 extends EndlessScrollListener {

    /**
     * onLoadMore is the callback the listener calls; by default it hands on to the other names.
     */
    public interface LoadMoreListener extends EndlessScrollListener.OnLoadMoreListener {

        @Override
        default void onLoadMore() {
            // This overrides the parent's default, so onRefresh and loadNextPage no longer run
            // from here. reloadPlayers runs before buildAvatarDrawable.
            reloadPlayers();
            buildAvatarDrawable();
        }

        default void reloadPlayers() {
        }

        default void buildAvatarDrawable() {
        }
    }

    public EndlessScrollListener2(LoadMoreListener listener) {
        super(listener);
    }
}
