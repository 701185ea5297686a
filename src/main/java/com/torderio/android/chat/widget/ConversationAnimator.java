package com.torderio.android.chat.widget;

/**
 * The name under which ConversationFragment implements ConversationAnimationListener.
 */
public interface ConversationAnimator extends ConversationAnimationListener {
}
