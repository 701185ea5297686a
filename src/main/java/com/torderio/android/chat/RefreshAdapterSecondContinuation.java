package com.torderio.android.chat;

import bolts.Continuation;
import bolts.Task;

final class RefreshAdapterSecondContinuation implements Continuation<Object, Object> {

    final ConversationFragment fragment;

    RefreshAdapterSecondContinuation(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object then(Task<Object> task) throws Exception {
        // Ignores the task's result and only redraws the list.
        fragment.adapter.notifyDataSetChanged();
        return null;
    }

}
