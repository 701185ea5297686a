/*
 * Declares two callbacks without arguments. They carry no view or item, so implementers must keep
 * their own state.
 */
package com.torderio.android.chat.widget;

/**
 * Told when ConversationListView starts and ends the animation of an added conversation.
 */
public interface ConversationAnimationListener {
	void onAnimationStart();

	void onAnimationEnd();
}
