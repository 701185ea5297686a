/*
 * Shows the user's recent chat topics, loaded page by page from the server and kept current by
 * broadcasts from a messaging service. Once the view is built in code, initialize reads the saved
 * subscription names and setup asks for the first page. TopicPageListener appends each page and
 * stores the next cursor, which each end-of-list scroll sends back. Between onStart and onStop a
 * receiver turns incoming chat messages into updates: known topics are re-stamped and re-sorted,
 * and unknown ones are fetched and inserted by TopicCreateListener. The list, adapter, cursor and
 * views are package-private so those listeners can change them.
 */
package com.torderio.android.chat.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.topic.TopicListAdapter;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.api.RequestManager;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicListFragment extends BaseFragment implements
		EndlessScrollListener.OnLoadMoreListener {
	/**
	 * Also serves as the request tag, so onStop can cancel every request this fragment started.
	 */
	final String logTag = TopicListFragment.class.getSimpleName();

	@SuppressWarnings("unused")
	private static TopicListFragment newInstance() {
		return new TopicListFragment();
	}

	/**
	 * Set in onAttach and passed to RalbetecApi in initialize, so initialize depends on onAttach
	 * having run first.
	 */
	private FragmentActivity activity;

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
	}

	ListView topicListView;

	ProgressBar progressBar;

	TopicListAdapter adapter;

	/**
	 * The adapter is built on this same list instance, and listeners change it and then call
	 * notifyDataSetChanged, so replacing the list object would detach it from the adapter.
	 */
	List<TopicEntity> topics = new ArrayList<TopicEntity>();

	/**
	 * Paging cursor: it is empty for the first request and overwritten by TopicPageListener from
	 * each page, so the next fetch continues after the last page received.
	 */
	String cursor = "";

	private RalbetecApi requestManager;

	@Override
	protected final View createView(final LayoutInflater inflater) {
		final RelativeLayout rootLayout = new RelativeLayout(
				inflater.getContext());
		final LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		AppUtils.assignViewId(rootLayout);
		rootLayout.setBackgroundColor(ChatColors.parseColor(ChatColors.LIGHT_GRAY));

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		progressBar.setIndeterminate(true);

		final RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
				AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
		progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressLayoutParams);

		topicListView = new ListView(context);
		topicListView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		topicListView.setDividerHeight(1);

		final RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		topicListView.setLayoutParams(listViewParams);
		topicListView.setCacheColorHint(0);

		adapter = new TopicListAdapter(context, topics);
		topicListView.setAdapter(adapter);
		// The list stays hidden behind the spinner until the first page or an error arrives; both
		// the page listener and the error listener swap the two views.
		topicListView.setVisibility(View.GONE);
		// Reaching the end of the list calls onLoadMore, which requests the next page with the
		// current cursor.
		topicListView.setOnScrollListener(new EndlessScrollListener(this));

		rootLayout.addView(progressBar);
		rootLayout.addView(topicListView);

		return rootLayout;
	}

	private AppSettings userSession;

	@Override
	protected final void initialize() {
		RequestManager.init(context);
		requestManager = RalbetecApi.getInstance().init(activity);
		userSession = AppSettings.getInstance().init(context);

		// collect the names of the subscribed topics
		final Subscription subs = loadSubscription();
		// loadSubscription returns null when the file is missing, empty or unreadable, and in that
		// case subscribedTopics simply stays empty.
		if (subs != null) {
			for (Subscription.SubscribeTopic subTopic: subs.topics) {
				subscribedTopics.add(subTopic.topicName);
			}
		}
	}

	/**
	 * Loads the saved subscription from local storage.
	 * 
	 * @return the subscription, or null if none could be read
	 */
	private Subscription loadSubscription() {
		Subscription subs = null;
		// Any failure while reading or parsing is caught and logged, so the caller only ever sees
		// a subscription or null.
		try {
			final String fileContent = AppUtils.readEncryptedFile(
					context.getPackageName(), "subs.torderio");
			if (!TextUtils.isEmpty(fileContent)) {
				subs = JsonParser.parseSubscription(new JSONObject(fileContent));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return subs;
	}

	@Override
	protected final void setup() {
		fetchTopics();
	}

	private MainBroadcastReceiver mqttReceiver;

	private boolean receiverRegistered;

	private List<String> subscribedTopics = new ArrayList<String>();

	@Override
	public final void onStart() {
		super.onStart();
		broadcastMessage(33, null);

		// The flag keeps a single registered receiver per start/stop cycle; onStop clears it after
		// unregistering, so the next onStart builds a fresh receiver.
		if (!receiverRegistered) {
			Log.d(logTag, "Register receiver");
			mqttReceiver = new MainBroadcastReceiver() {

				@Override
				public final void handleCallback(final Context context,
						final Intent intent) {

					final Bundle data = intent.getExtras();
					if (data == null) {
						return;
					}
					// A missing msgtype reads as 0, falls to the default branch and does nothing.
					final int msgType = data.getInt("msgtype");
					switch (msgType) {
					case 10:
						Log.d(logTag, "MQTT connected");
						break;

					case 14:
						Log.d(logTag,
								"MQTT message sent " + data.getString("arg1")
										+ "," + data.getString("arg2"));
						break;

					case 13:
						Log.d(logTag,
								"MQTT message received "
										+ data.getString("arg1") + ","
										+ data.getString("arg2"));
						// arg2 carries the payload as JSON text. Only envelopes whose type is
						// MESSAGE are passed on, as their data object, and malformed text is
						// caught and logged.
						final String text = data.getString("arg2");
						try {
							final JSONObject obj = new JSONObject(text);
							if (TextUtils.equals(obj.getString("type"), "MESSAGE")) {
								final JSONObject message = obj
										.getJSONObject("data");
								handleTopicMessage(message);
							}
						} catch (final JSONException e) {
							e.printStackTrace();
						}
						break;

					// Type 16 is answered by broadcasting type 25 with "ping", and type 25 by
					// broadcasting type 24 with "keepAlive", both through broadcastMessage.
					case 16:
						broadcastMessage(25, "ping");
						break;

					case 25:
						broadcastMessage(24, "keepAlive");
						break;

					case 28:
						Log.d(logTag, "SERVICE_READY");
						break;
					default:
						break;
					}
				}
			};
			// Only broadcasts with this action from senders holding
			// AppConstants.BROADCAST_PERMISSION reach the receiver.
			context.registerReceiver(mqttReceiver, new IntentFilter(
					"com.ralbetec.torderio.MESSAGE"),
					AppConstants.BROADCAST_PERMISSION, null);
			receiverRegistered = true;
		}
	}

	private Response.Listener<JSONObject> newPageListener() {
		return new TopicPageListener(this);
	}

	private Response.ErrorListener newErrorListener() {
		// On any request error the spinner is hidden and the list is shown, so the screen never
		// stays in the loading state. The cursor and list are left unchanged, so a later scroll
		// requests the same page again.
		return new Response.ErrorListener() {

			@Override
			public final void onErrorResponse(final VolleyError error) {
				error.printStackTrace();
				progressBar.setVisibility(View.GONE);
				topicListView.setVisibility(View.VISIBLE);
			}
		};
	}

	private void fetchTopics() {
		requestManager.getChatRecents(logTag, cursor, newPageListener(),
				newErrorListener());
	}

	@Override
	public final void onLoadMore() {
		fetchTopics();
	}

	/**
	 * Builds the broadcast shared by the messaging service and this fragment's own receiver: the
	 * type goes in msgtype and the single argument in arg1, while arg2 and arg3 are always null.
	 */
	void broadcastMessage(final int what, final String message) {
		final Intent broadcastIntent = new Intent("com.ralbetec.torderio.MESSAGE");
		final Bundle data = new Bundle();

		data.putInt("msgtype", what);
		data.putString("arg1", message);
		data.putString("arg2", null);
		data.putString("arg3", null);
		broadcastIntent.putExtras(data);

		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sorts topics by their time strings in descending order. Both arguments are cast to
	 * TopicEntity, and a null time makes compareTo throw.
	 */
	private final class TopicTimeComparator implements Comparator<Object> {
		private int compareByTimeDesc(final TopicEntity left,
				final TopicEntity right) {
			return right.getTime().compareTo(left.getTime());
		}

		@Override
		public final int compare(final Object lhs, final Object rhs) {
			final TopicEntity left = (TopicEntity) lhs;
			final TopicEntity right = (TopicEntity) rhs;
			// The arguments are swapped relative to natural order: for time strings t1 < t2,
			// compare(t1, t2) is positive, so t2 sorts first.
			return right.getTime().compareTo(left.getTime());
		}
	}

	/**
	 * Linear scan that returns the first topic whose id equals topicId, or null when none matches;
	 * TextUtils.equals also treats two null ids as equal.
	 */
	private TopicEntity findTopic(final String topicId) {
		TopicEntity topic = null;

		for (int i = 0, size = topics.size(); i < size; i++) {
			final TopicEntity entity = topics.get(i);
			if (TextUtils.equals(entity.getTopicId(), topicId)) {
				topic = entity;
				break;
			}
		}
		return topic;
	}

	private void handleTopicMessage(final JSONObject message) {
		// A missing type, topicId, userId, from or from.userId throws JSONException, and the whole
		// message is dropped after the trace is logged.
		try {
			final String type = message.getString("type");
			final String topicId = message.getString("topicId");

			final TopicEntity topic = findTopic(topicId);
			// A kick_user message only changes the list when it names the current user and the
			// topic is listed; kicks of other users are ignored.
			if (TextUtils.equals(type, "kick_user")) {
				// we are in a group topic and you have been kicked
				final String userId = message.getString("userId");
				if (TextUtils.equals(userId, userSession.getUserId()) && topic != null) {
					// kick current user out of this topic

					// remove from topic list and broadcast unsubscribe message
					// to remove from subscribed topic
					topics.remove(topic);
					// The removed topic is still held in a local variable, so its pathSub and name
					// remain available for the broadcast and the dialog.
					broadcastMessage(22, topic.getPathSub());
					adapter.notifyDataSetChanged();

					final String text = String.format("kicked from %s",
							topic.getName());
					DialogHelper.showMessage(context, text);
				}
			} else if (!TextUtils.equals(type, "add_user")
					&& !TextUtils.equals(type, "kick_user")
					&& !TextUtils.equals(type, "read")) {
				// update time for topic and move to the first position

				String messageText = describeMessage(message);
				final JSONObject from = message.getJSONObject("from");

				if (topic != null) {
					final String sender = from.getString("userId");
					if (sender != null) {
						// Messages from the current user mark the topic read, and messages from
						// anyone else mark it unread; the id comparison ignores case.
						if (sender.equalsIgnoreCase(userSession.getUserId())) {
							topic.setUnread(false);
						} else {
							topic.setUnread(true);
						}
					}

					topic.setTime(AppUtils.formatIsoDate(System
							.currentTimeMillis()));
					topic.setLastMessage(messageText);

					// Re-sorting moves the topic just stamped with the current time ahead of
					// topics with earlier stamps in the same format.
					Collections.sort(topics, new TopicTimeComparator());
					adapter.notifyDataSetChanged();
				} else {
					// if this topic does not exist in the list, insert it into
					// list
					// retrieve topic object from server

					requestManager.getChat(logTag, topicId,
							newTopicListener(messageText), newErrorListener());
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the preview text from describeMessage, so TopicCreateListener shows it on the newly
	 * inserted topic.
	 */
	private Response.Listener<JSONObject> newTopicListener(final String lastMessage) {
		return new TopicCreateListener(this, lastMessage);
	}

	/**
	 * Turns a message into preview text: a text message gives its text, and image, voice and
	 * sticky give a phrase with the sender's fullname. Any other type, or a missing key, gives an
	 * empty string.
	 */
	private static String describeMessage(final JSONObject message) {
		String messageText = "";
		try {
			final String type = message.getString("type");
			if (TextUtils.equals(type, "text")) {
				messageText = message.getString("text");
			} else if (TextUtils.equals(type, "image")) {
				final JSONObject from = message.getJSONObject("from");
				messageText = String.format("%s sent an image",
						from.getString("fullname"));
			} else if (TextUtils.equals(type, "voice")) {
				final JSONObject from = message.getJSONObject("from");
				messageText = String.format("%s sent a voice message",
						from.getString("fullname"));
			} else if (TextUtils.equals(type, "sticky")) {
				final JSONObject from = message.getJSONObject("from");
				messageText = String.format("%s sent a sticker",
						from.getString("fullname"));
			} else if (TextUtils.equals(type, "add_user")) {
				// do not do anything
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return messageText;
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Cancels this fragment's pending requests by tag, then unregisters the receiver only if
		// this start registered it, which avoids unregistering twice.
		requestManager.cancelByTag(logTag);
		if (receiverRegistered) {
			context.unregisterReceiver(mqttReceiver);
			receiverRegistered = false;
		}
	}
}
