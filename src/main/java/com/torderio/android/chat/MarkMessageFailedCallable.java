/*
 * Finds the first chat item whose message id matches, ignoring case, and sets that message to
 * status 2 both in memory and in the conversation database. When nothing matches, nothing changes.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.model.Message;

import java.util.Iterator;
import java.util.concurrent.Callable;

final class MarkMessageFailedCallable implements Callable<Object> {

    final ConversationFragment fragment;
    private final String messageId;

    MarkMessageFailedCallable(ConversationFragment fragment, String messageId) {
        this.fragment = fragment;
        this.messageId = messageId;
    }

    @Override
    public Object call() throws Exception {

        Iterator<ChatItem> iter = fragment.messages.iterator();

        while (iter.hasNext()) {
            ChatItem item = iter.next();
            Message message = item.getMessage();
            // The comparison starts from the given messageId, so a message with no id never
            // matches.
            if (messageId.equalsIgnoreCase(message.getMessageId())) {
                message.setStatus(2);
                //update db
                fragment.conversationManager.updateMessage(messageId, 2);
                // Only the first match is updated; any later item with the same id keeps its
                // status.
                break;
            }
        }
        return null;
    }
}
