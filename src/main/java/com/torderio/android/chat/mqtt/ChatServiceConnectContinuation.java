/*
 * Bolts continuation chained after a connect task. It never reads the finished task's result and
 * always starts a ChatServiceSubscribeAllTask on a background thread, passing itself so that task
 * can reach the service.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.Subscription;
import bolts.Continuation;
import bolts.Task;

final class ChatServiceConnectContinuation implements Continuation<Task<Void>, Object> {
	
	final ChatService chatService;
	private final Subscription subscription;

    ChatServiceConnectContinuation(ChatService chatService, Subscription subscription) {
    	this.chatService = chatService;
        this.subscription = subscription;
    }

    @Override
    public Object then(Task<Task<Void>> task) throws Exception {
        return Task.callInBackground(new ChatServiceSubscribeAllTask(this, subscription));
    }
}
