/*
 * Callable that finds one message by id in a ConversationFragment's shared message list. It marks
 * that message with status 0 and the current time, then writes the status through the fragment's
 * conversation manager. It walks the fragment's list directly, so nothing else should modify that
 * list while it runs.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.util.AppUtils;

import java.util.Iterator;
import java.util.concurrent.Callable;

final class MarkMessageSentCallable implements Callable<Object> {

    final ConversationFragment fragment;
    private final String messageId;

    MarkMessageSentCallable(ConversationFragment fragment, String messageId) {
        this.fragment = fragment;
        this.messageId = messageId;
    }

    /**
     * Finds the first item whose id matches case-insensitively, then resets its status to 0 with
     * the current time, in memory and in the database. Null ids never match, and no match changes
     * nothing.
     */
    @Override
    public Object call() throws Exception {
        Iterator<ChatItem> iter = fragment.messages.iterator();

        while (iter.hasNext()) {
            ChatItem item = iter.next();

            Message message = item.getMessage();
            if (messageId.equalsIgnoreCase(message.getMessageId())) {
                message.setStatus(0);
                // The stored timestamp is replaced with the current time as formatted by
                // AppUtils.formatIsoDate.
                message.setTimestamp(AppUtils.formatIsoDate(System
                        .currentTimeMillis()));
                //update db
                fragment.conversationManager.updateMessage(messageId, 0);
                // The loop stops at the first match, so a later item with the same id keeps its
                // status.
                break;
            }
        }
        return null;
    }

}
