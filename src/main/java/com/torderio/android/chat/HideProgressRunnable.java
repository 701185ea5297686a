/*
 * Hides the fragment's title banner when run, and does nothing if the banner view does not exist.
 */
package com.torderio.android.chat;

import android.view.View;

final class HideProgressRunnable implements Runnable {

    final ConversationFragment fragment;

    HideProgressRunnable(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.titleContainer != null) {
            fragment.titleContainer.setVisibility(View.GONE);
        }
    }

}
