/*
 * Animates a divider-less chat list when an item is appended, so that each visible row slides from
 * where it was last drawn to its new place. addConversation records row bounds by adapter item id,
 * appends to the list given to setConversations and notifies the adapter. On the next pre-draw
 * pass it moves each row's translationY from its old offset back to 0. setConversations must be
 * called first, and the adapter must be a HeaderViewListAdapter wrapping a MixedItemAdapter, or
 * addConversation throws.
 */
package com.torderio.android.chat.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.topic.MixedItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListView extends ListView {
	
	private ConversationAnimationListener animator;
	/**
	 * Milliseconds, passed to AnimatorSet.setDuration for the whole group of row animations.
	 */
	private static final int animationDuration = 500;
	private List<ChatItem> conversations;
	
	public ConversationListView(Context context) {
		super(context);
		clearDivider();
	}

	public ConversationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearDivider();
	}

	public ConversationListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearDivider();
	}
	
	
	private void clearDivider(){
		setDivider(null);
	}

	// add conversation
	public final void addConversation(ChatItem conversation) {
		// get list view
		final ListView listView = this;

		// get adapter
		final MixedItemAdapter adapter = (MixedItemAdapter) ((HeaderViewListAdapter) listView.getAdapter())
				.getWrappedAdapter();

		// store all views' position and id before changes
		final Map<Long, Rect> itemRects = new HashMap<Long, Rect>();
		// Positions come from the header-wrapped adapter, so child i sits at adapter position
		// first-visible + i, with headers counted. After the change, rows are matched only by item
		// id, so ids must stay stable across notifyDataSetChanged.
		final int indexOffset = listView.getFirstVisiblePosition();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View view = listView.getChildAt(i);
			long itemId = listView.getAdapter().getItemId(indexOffset + i);
			Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			itemRects.put(itemId, rect);
		}

		// add new conversation
		this.conversations.add(conversation);
		// Passes the index of the item just appended, e.g. 4 once the list holds five items.
		adapter.markPosition(this.conversations.size() - 1);
		adapter.notifyDataSetChanged();

		final ViewTreeObserver observer = listView.getViewTreeObserver();
		assert (observer != null);
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreDraw() {
				// Removed before anything else so the setup runs once per addConversation and not
				// again on every later frame.
				observer.removeOnPreDrawListener(this);

				// calculate new position
				List<Animator> animations = new ArrayList<Animator>();
				View firstChild = listView.getChildAt(0);
				final int offset = listView.getFirstVisiblePosition();
				for (int i = 0; i < listView.getChildCount(); i++) {
					View child = listView.getChildAt(i);

					long id = listView.getAdapter().getItemId(offset + i);
					Rect oldRect = itemRects.get(id);
					int newTop = child.getTop();
					if (oldRect != null) {
						// Example: a row drawn at top 200 that now lays out at 120 gets deltaY 80,
						// so it starts drawn where it was and slides up to its new place.
						int deltaY = oldRect.top - newTop;

						Animator animation = ObjectAnimator.ofFloat(child, "translationY", new float[] { deltaY, 0 });
						animations.add(animation);

					} else {
						// a new row slides in from above when it is the first child, from below otherwise
						int offscreenHeight = child.getHeight() + listView.getDividerHeight();
						int deltaY = (i <= 0 ? -offscreenHeight : offscreenHeight);

						Animator animation = ObjectAnimator.ofFloat(child, "translationY", new float[] { deltaY, 0 });
						animations.add(animation);
					}
					// Because matched ids are removed, a duplicate id among the new children finds
					// no entry and slides in as if it were new.
					itemRects.remove(id);
				}

				// Disabled so rows ignore input while they move; the end listener turns the list
				// back on.
				listView.setEnabled(false);
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(animationDuration);
				animatorSet.playTogether(animations);
				animatorSet.addListener(new AnimatorListenerAdapter() {

					@Override
					public final void onAnimationEnd(Animator animation) {
						listView.setEnabled(true);
						listView.invalidate();
					}
				});
				animatorSet.start();

				itemRects.clear();
				return true;
			}

		});
	}

	private boolean isAtTop() {
		final ListView listView = this;
		int firstVisible = listView.getFirstVisiblePosition();
		return (firstVisible == 0);
	}

	private Point getScreenLocation(View view) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		final WindowManager windowManager = ((Activity) getContext()).getWindowManager();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		final int[] location = new int[2];

		view.getLocationOnScreen(location);
		return new Point(location[0], location[1]);
	}

	/**
	 * Keeps the caller's list itself, so the appends in addConversation are seen by anyone else
	 * holding that list.
	 */
	public final void setConversations(List<ChatItem> conversations) {
		this.conversations = conversations;
	}
	
	public final void setAnimator(ConversationAnimationListener animator) {
		this.animator = animator;
	}
	
}
