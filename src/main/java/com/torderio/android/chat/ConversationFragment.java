/*
 * Runs a full-screen chat dialog for one conversation (a topic) and builds its whole view tree in
 * code. It finds or fetches the topic and its members, then shows history in a bottom-anchored
 * list. The history comes first from a local cache, with network pages loaded before or after it.
 * It sends text, like, sticker, image and voice messages. Startup runs in this order: onCreate
 * wires the services, onActivityCreated resolves the topic, loadTopicUsers feeds resolveFriend,
 * and resolveFriend starts loadCachedHistory, which leads through loadMessagesPage and
 * handleHistoryResponse to appendMessages. Outgoing messages go through addMessage, which drops
 * duplicate ids and stores the message, and then through broadcastMessage as an Intent; incoming
 * ones arrive through handleIncomingMessage. The shared messages list backs both the adapter and
 * the list view, and lastSenderId decides where dividers go and whether the action button is in
 * like or send mode.
 */
package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.item.DividerItem;
import com.torderio.android.chat.item.ImageItem;
import com.torderio.android.chat.item.SeenItem;
import com.torderio.android.chat.item.StickerItem;
import com.torderio.android.chat.item.TextItem;
import com.torderio.android.chat.item.TextMessageItem;
import com.torderio.android.chat.item.VoiceItem;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageJson;
import com.torderio.android.chat.network.FileUploader;
import com.torderio.android.chat.picker.CameraFragment;
import com.torderio.android.chat.picker.ColorPalettePopup;
import com.torderio.android.chat.picker.PhotoPickerFragment;
import com.torderio.android.chat.picker.StickerPanel;
import com.torderio.android.chat.topic.MixedItemAdapter;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.ConversationAnimator;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.LoadMoreScrollListener;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.api.ChatApi;
import com.torderio.android.core.api.RequestManager;
import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.PathConstants;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for several roles: the text watcher switches the action button between
 * like and send, the click listener serves the bar buttons, the touch listener runs
 * hold-to-record, and the load-more listener pages older history when the list scrolls to its
 * header.
 */
public class ConversationFragment extends TordeRioBaseDialog implements TextWatcher, View.OnClickListener, View.OnTouchListener,
		ConversationAnimator, LoadMoreScrollListener.OnLoadMoreListener {

	/**
	 * Also used as the request tag for every chatApi call and passed into StickerItem.
	 */
	private static final String TAG = ConversationFragment.class.getSimpleName();

	/**
	 * BG_COLOR paints the root background and BORDER_COLOR the top divider; the lower divider
	 * repeats the same border hex inline.
	 */
	private static final String BG_COLOR = "#f4f4f6";
	private static final String BORDER_COLOR = "#e8eaf1";

	private RelativeLayout cameraContainer;
	private RelativeLayout voiceContainer;
	private RelativeLayout textColorContainer;
	private View topDivider;

	/**
	 * Receives new single items through addConversation and holds the same messages list as the
	 * adapter, so both views stay in step.
	 */
	private ConversationListView conversationList;
	ProgressBar loadingProgress;
	ProgressBar loadMoreProgress;
	/**
	 * Backed by the messages list; any code that edits that list directly must call
	 * notifyDataSetChanged afterwards so the rows refresh.
	 */
	MixedItemAdapter adapter;

	/**
	 * Null until loadTopic finds the topic in the local database or topicInfoListener parses it
	 * from the server; most send and receive paths dereference it.
	 */
	TopicEntity topic;

	private ChatApi chatApi;

	List<UserEntity> topicUsers;

	/**
	 * Read from preferences in onCreate; compared with sender user ids to decide which messages
	 * are drawn as the user's own, in blue.
	 */
	String currentUserId;
	/**
	 * Non-null when the topic has an alias for this user; it then switches the ownership checks to
	 * alias ids and sets the isAlias flag on outgoing payloads.
	 */
	String currentAliasId;

	/**
	 * Taken from the arguments, or filled from the server's topic when the chat was opened by user
	 * or alias id; onResume skips its work while it is empty.
	 */
	String topicId;
	/**
	 * The user id argument, or the alias id argument when no user id was given; used only when the
	 * chat opens without a topic id.
	 */
	private String partnerId;

	EditText inputField;
	private ImageView closeButton;
	private ImageView infoButton;
	private ImageView textColorIcon;
	ImageView actionIcon;
	RelativeLayout actionButton;
	private RelativeLayout keyboardButton;
	private RelativeLayout photoButton;
	private RelativeLayout stickerButton;

	ConversationManager conversationManager;

	AppSettings preferences;

	/**
	 * Full ARGB value applied to the input field; its low six hex digits become the textColor
	 * field of outgoing text messages.
	 */
	private int textColor;

	private MainBroadcastReceiver messageReceiver;
	private boolean receiverRegistered = false;

	private TelephonyManager telephonyManager;
	private PowerManager.WakeLock wakeLock;
	private InputMethodManager inputMethodManager;
	/**
	 * Both recording timestamps are in whole seconds, so their difference gives the voice length
	 * in seconds.
	 */
	private long recordStartTime = 0L;
	private long recordStopTime = 0L;
	private long voiceLength = 0L;
	/**
	 * Set by startRecording to a new file path; sendVoiceMessage uses it both as the local url of
	 * the voice message and as the upload source.
	 */
	String recordPath = "";
	private MediaRecorder recorder = null;
	/**
	 * Wall-clock milliseconds at ACTION_DOWN; onTouch uses it to reject presses shorter than one
	 * second.
	 */
	private long pressTime;
	/**
	 * At most one seen marker sits in the list; showSeenMarker removes the old one before it
	 * appends a new one.
	 */
	SeenItem seenMarker;
	DaoManager daoManager;
	/**
	 * Captured once in onCreate; in landscape, showing the keyboard forces the soft input instead
	 * of only asking for it.
	 */
	private int orientation;
	/**
	 * The other participant, chosen in resolveFriend; it stays null until the topic's users are
	 * loaded, and the info button needs it to build a profile link.
	 */
	private UserEntity friendUser;
	Activity activity;
	TextView titleView;
	RelativeLayout titleContainer;
	/**
	 * One list of chat items shared by the adapter and the list view. Both history batches and
	 * live messages are inserted here, and dividers mark each change of sender.
	 */
	List<ChatItem> messages = new ArrayList<ChatItem>();
	/**
	 * Grows with every topic id passed to showSeenMarker and is handed whole to
	 * ConversationManager.getSeenMessage.
	 */
	List<String> seenTopics = new ArrayList<String>();
	private List<String> subscribedTopics = new ArrayList<String>();
	/**
	 * Any call state other than idle, ringing or off-hook alike, stops an ongoing recording; the
	 * listener is registered in onCreate.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				stopRecording();
			}
		}
	};

	/**
	 * Keeps the Activity, which is used for media items and the content resolver, and subscribes
	 * to EventBus so the onEventMainThread handlers receive picker, color, resend and delete
	 * events; the subscription is removed in onDestroy.
	 */
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		EventBus.getDefault().register(this);
	}

	/**
	 * The arguments are read in onActivityCreated under the keys "topicId", then "userId", then
	 * "aliasId".
	 */
	public static ConversationFragment newInstance(Bundle args) {
		ConversationFragment fragment = new ConversationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Layout of the root RelativeLayout: close and info buttons at the top, a divider below close,
	 * a title banner below the divider, the icon bar at the bottom, the input bar above it, a
	 * second divider above that, and the list between the two dividers. Reads daoManager and
	 * preferences, so onCreate must have set them first.
	 */
	@Override
	protected final View createContentView() {
		// Sizes in dp, converted to pixels: 48x36 for button cells, 28 for icons, 8 for padding.
		int actionIconWidth = DeviceUtils.dpToPx(context, 48);
		int actionIconHeight = DeviceUtils.dpToPx(context, 36);
		int actionIconSize = DeviceUtils.dpToPx(context, 28);
		int padding = DeviceUtils.dpToPx(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(BG_COLOR));
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// close button
		closeButton = new ImageView(context);
		// The id must be assigned before any sibling rule refers to it; topDivider is positioned
		// BELOW closeButton.getId().
		ViewUtils.assignId(closeButton);
		ViewUtils.setImage(closeButton, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(actionIconWidth, actionIconHeight);
		params.setMargins(padding, padding, 0, 0);
		closeButton.setLayoutParams(params);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(this);

		infoButton = new ImageView(context);
		ViewUtils.assignId(infoButton);
		ViewUtils.setImage(infoButton, daoManager, "btn_menu_info.png");
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(actionIconWidth, actionIconHeight);
		params2.setMargins(0, padding, padding, 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		infoButton.setLayoutParams(params2);
		infoButton.setClickable(true);
		infoButton.setOnClickListener(this);

		topDivider = new View(context);
		ViewUtils.assignId(topDivider);
		topDivider.setBackgroundColor(Color.parseColor(BORDER_COLOR));
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		dividerParams.setMargins(0, padding, 0, 0);
		dividerParams.addRule(RelativeLayout.BELOW, closeButton.getId());
		topDivider.setLayoutParams(dividerParams);

		// Added to the root last, so the title banner draws on top of the list container that
		// occupies the same area.
		titleContainer = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, actionIconSize);
		rlLayoutParams.addRule(RelativeLayout.BELOW, topDivider.getId());
		titleContainer.setLayoutParams(rlLayoutParams);

		titleView = new TextView(context);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView.setLayoutParams(titleLayoutParams);
		titleView.setTextColor(ChatColors.parseColor(ChatColors.WHITE));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);
		titleContainer.addView(titleView);
		titleContainer.setVisibility(View.VISIBLE);

		// Each button cell uses width 0 with weight 1, so the icons share the bar's width equally.
		LinearLayout iconBar = new LinearLayout(context);
		ViewUtils.assignId(iconBar);
		iconBar.setBackgroundColor(Color.WHITE);
		iconBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams iconBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		iconBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iconBar.setLayoutParams(iconBarParams);

		keyboardButton = new RelativeLayout(context);
		LinearLayout.LayoutParams keyboardButtonParams =
				new LinearLayout.LayoutParams(0, actionIconHeight, 1f);
		keyboardButton.setLayoutParams(keyboardButtonParams);
		AppUtils.setBackground(keyboardButton, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
		ImageView keyboardIcon = new ImageView(context);
		ViewUtils.setImage(keyboardIcon, daoManager, "ic_chat_keyboard.png");
		RelativeLayout.LayoutParams keyboardIconLayoutParams =
				new RelativeLayout.LayoutParams(actionIconSize, actionIconSize);
		keyboardIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		keyboardIcon.setLayoutParams(keyboardIconLayoutParams);
		keyboardButton.setClickable(true);
		keyboardButton.setOnClickListener(this);
		keyboardButton.addView(keyboardIcon);

		stickerButton = new RelativeLayout(context);
		LinearLayout.LayoutParams stickerButtonParams =
				new LinearLayout.LayoutParams(0, actionIconHeight, 1f);
		stickerButton.setLayoutParams(stickerButtonParams);
		AppUtils.setBackground(stickerButton, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
		ImageView stickerIcon = new ImageView(context);
		ViewUtils.setImage(stickerIcon, daoManager, "com_torderio_ic_sticker.png");
		RelativeLayout.LayoutParams stickerIconLayoutParams =
				new RelativeLayout.LayoutParams(actionIconSize, actionIconSize);
		stickerIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		stickerIcon.setLayoutParams(stickerIconLayoutParams);
		stickerButton.addView(stickerIcon);
		stickerButton.setClickable(true);
		stickerButton.setOnClickListener(this);

		photoButton = new RelativeLayout(context);
		LinearLayout.LayoutParams photoButtonParams =
				new LinearLayout.LayoutParams(0, actionIconHeight, 1f);
		photoButton.setLayoutParams(photoButtonParams);
		AppUtils.setBackground(photoButton, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
		ImageView photoIcon = new ImageView(context);
		ViewUtils.setImage(photoIcon, daoManager, "com_torderio_ic_photo.png");
		RelativeLayout.LayoutParams photoIconLayoutParams =
				new RelativeLayout.LayoutParams(actionIconSize, actionIconSize);
		photoIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		photoIcon.setLayoutParams(photoIconLayoutParams);
		photoButton.addView(photoIcon);
		photoButton.setClickable(true);
		photoButton.setOnClickListener(this);

		// Always built, but only added to the bar in the resourceMode branch below; when it is
		// left out it cannot receive clicks.
		cameraContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams cameraLayoutParams =
				new LinearLayout.LayoutParams(0, actionIconHeight, 1f);
		cameraContainer.setLayoutParams(cameraLayoutParams);
		AppUtils.setBackground(cameraContainer, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));
		ImageView cameraIcon = new ImageView(context);
		ViewUtils.setImage(cameraIcon, daoManager, "com_torderio_ic_camera.png");
		RelativeLayout.LayoutParams cameraIconLayoutParams =
				new RelativeLayout.LayoutParams(actionIconSize, actionIconSize);
		cameraIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		cameraIcon.setLayoutParams(cameraIconLayoutParams);
		cameraContainer.addView(cameraIcon);
		cameraContainer.setClickable(true);
		cameraContainer.setOnClickListener(this);

		voiceContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams voiceLayoutParams =
				new LinearLayout.LayoutParams(0, actionIconHeight, 1f);
		voiceContainer.setLayoutParams(voiceLayoutParams);
		AppUtils.setBackground(voiceContainer, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));

		ImageView voiceIcon = new ImageView(context);
		ViewUtils.setImage(voiceIcon, daoManager, "com_torderio_ic_voice.png");
		RelativeLayout.LayoutParams voiceIconLayoutParams =
				new RelativeLayout.LayoutParams(actionIconSize, actionIconSize);
		voiceIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		voiceIcon.setLayoutParams(voiceIconLayoutParams);
		voiceContainer.addView(voiceIcon);
		voiceContainer.setClickable(true);
		// Uses a touch listener rather than a click listener, because recording lasts from press
		// to release.
		voiceContainer.setOnTouchListener(this);


		iconBar.addView(keyboardButton);

		iconBar.addView(stickerButton);
		iconBar.addView(photoButton);
		// The camera cell is shown only when TordeRioSDK.resourceMode is not 1; the remaining four
		// cells then widen to fill the bar.
		if (TordeRioSDK.resourceMode != 1) {
			iconBar.addView(cameraContainer);
		}
		iconBar.addView(voiceContainer);

		// A horizontal row of three parts: the text color picker, the weighted input field and the
		// fixed-width action button.
		LinearLayout inputBar = new LinearLayout(context);
		ViewUtils.assignId(inputBar);
		inputBar.setBackgroundColor(Color.WHITE);
		inputBar.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams inputBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputBarParams.addRule(RelativeLayout.ABOVE, iconBar.getId());
		inputBar.setLayoutParams(inputBarParams);

		textColorContainer = new RelativeLayout(context);
		LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(actionIconWidth,
				actionIconHeight);
		textColorContainer.setLayoutParams(colorParams);
		AppUtils.setBackground(textColorContainer, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));

		textColorIcon = new ImageView(context);
		ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_black.png");
		RelativeLayout.LayoutParams colorIconParams = new RelativeLayout.LayoutParams(actionIconSize,
				actionIconSize);
		colorIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		textColorIcon.setLayoutParams(colorIconParams);
		textColorContainer.addView(textColorIcon);
		textColorContainer.setClickable(true);
		textColorContainer.setOnClickListener(this);


		inputField = new EditText(context);
		ViewUtils.setBackground(inputField, null);
		inputField.setTextColor(Color.BLACK);
		inputField.setTextSize(13);
		// The hint is replaced later by the chatting_as or write_a_message string once the topic
		// is known.
		inputField.setHint(daoManager.getStringByKey("write_a_message", userId));
		inputField.setHintTextColor(Color.parseColor("#d8d8d8"));
		inputField.setGravity(Gravity.CLIP_VERTICAL);
		LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(0,
				actionIconHeight, 1f);
		inputField.setLayoutParams(fieldParams);
		inputField.addTextChangedListener(this);
		// Stays disabled until handleHistoryResponse runs or an error listener enables it, so
		// nothing can be typed before the topic loads.
		inputField.setEnabled(false);

		// Its content description, "like" or "send", is the mode flag that onClick reads; the
		// button starts in like mode.
		actionButton = new RelativeLayout(context);
		LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(actionIconWidth,
				actionIconHeight);
		actionButton.setLayoutParams(actionParams);
		AppUtils.assignViewId(actionButton);
		AppUtils.setBackground(actionButton, AppUtils.createColorSelector(Color.parseColor(ChatColors.LIGHT_BLUE)));

		actionIcon = new ImageView(context);
		ViewUtils.setImage(actionIcon, daoManager, "ic_chat_like.png");
		RelativeLayout.LayoutParams actionButtonLayoutParams = new RelativeLayout.LayoutParams(actionIconSize,
				actionIconSize);
		actionButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		actionIcon.setLayoutParams(actionButtonLayoutParams);
		actionButton.setContentDescription("like");

		actionButton.addView(actionIcon);
		actionButton.setClickable(true);
		actionButton.setOnClickListener(this);

		inputBar.addView(textColorContainer);
		inputBar.addView(inputField);
		inputBar.addView(actionButton);

		View divider2 = new View(context);
		ViewUtils.assignId(divider2);
		divider2.setBackgroundColor(Color.parseColor("#e8eaf1"));
		RelativeLayout.LayoutParams divider2Params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		divider2Params.addRule(RelativeLayout.ABOVE, inputBar.getId());
		divider2.setLayoutParams(divider2Params);

		RelativeLayout listContainer = new RelativeLayout(context);
		listContainer.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.BELOW, topDivider.getId());
		listParams.addRule(RelativeLayout.ABOVE, divider2.getId());
		listContainer.setLayoutParams(listParams);

		// A centered spinner that handleHistoryResponse or an error listener hides.
		loadingProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loadingProgress.setIndeterminate(true);
		RelativeLayout.LayoutParams progressLoadingLayoutParams =
				new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(context, 24),
						DeviceUtils.dpToPx(context, 24));
		progressLoadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingProgress.setLayoutParams(progressLoadingLayoutParams);
		loadingProgress.setVisibility(View.VISIBLE);

		// Header views must carry AbsListView.LayoutParams; this container holds the small spinner
		// shown while older pages load.
		RelativeLayout loadMoreContainer = new RelativeLayout(context);
		loadMoreContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		loadMoreProgress = new ProgressBar(context);
		RelativeLayout.LayoutParams progressLoadMoreLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));
		progressLoadMoreLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressLoadMoreLayoutParams.topMargin = AppUtils.dpToPx(context, 2);
		progressLoadMoreLayoutParams.bottomMargin = AppUtils.dpToPx(context, 2);
		loadMoreProgress.setLayoutParams(progressLoadMoreLayoutParams);
		loadMoreProgress.setVisibility(View.GONE);

		loadMoreContainer.addView(loadMoreProgress);

		conversationList = new ConversationListView(context);
		conversationList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		conversationList.setCacheColorHint(0);
		conversationList.setClipToPadding(false);
		// Stacking from the bottom with normal transcript mode anchors the list at the bottom and
		// scrolls new items into view while the user is already at the bottom.
		conversationList.setStackFromBottom(true);
		conversationList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// The header is added before setAdapter because older ListView versions refuse
		// addHeaderView once an adapter is set.
		conversationList.addHeaderView(loadMoreContainer);
		conversationList.setAdapter(adapter);
		conversationList.setConversations(messages);
		conversationList.setAnimator(this);
		// The scroll listener calls onLoadMore; appendMessages removes it when a load-more batch
		// comes back empty.
		conversationList.setOnScrollListener(new LoadMoreScrollListener(this));

		listContainer.addView(loadingProgress);
		listContainer.addView(conversationList);

		root.addView(closeButton);
		root.addView(infoButton);
		root.addView(topDivider);
		root.addView(iconBar);
		root.addView(inputBar);
		root.addView(divider2);
		root.addView(listContainer);
		root.addView(titleContainer);

		// apply text color
		String localColor = preferences.getTextColor();
		if (localColor.equalsIgnoreCase("black")) {
			textColor = ChatColors.parseColor(ChatColors.BLACK);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_black.png");
		} else if (localColor.equalsIgnoreCase("blue")) {
			textColor = ChatColors.parseColor(ChatColors.DARK_BLUE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_blue.png");
		} else if (localColor.equalsIgnoreCase("green")) {
			textColor = ChatColors.parseColor(ChatColors.GREEN);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_green.png");
		} else if (localColor.equalsIgnoreCase("red")) {
			textColor = ChatColors.parseColor(ChatColors.RED);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_red.png");
		} else if (localColor.equalsIgnoreCase("yellow")) {
			textColor = ChatColors.parseColor(ChatColors.ORANGE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_yellow.png");
		} else if (localColor.equalsIgnoreCase("purple")) {
			textColor = ChatColors.parseColor(ChatColors.PURPLE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_purple.png");
		}

		return root;
	}

	/**
	 * With a topic id, loadTopic uses the cached topic or fetches it. Without one, a user id
	 * requests a user chat and otherwise the alias id requests an alias chat; both requests
	 * deliver to topicInfoListener, which sets topicId.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		topicId = getArguments().getString("topicId");
		if (!TextUtils.isEmpty(topicId)) {
			loadTopic(topicId);
		} else {
			partnerId = getArguments().getString("userId");
			// A missing user id argument means the chat was opened for an alias.
			if (partnerId == null) {
				Logger.debug(context, "Alias chat");
				partnerId = getArguments().getString("aliasId");
				chatApi.getAliasChat(TAG, partnerId, topicInfoListener, topicInfoErrorListener);
			} else {
				Logger.debug(context, "user chat");
				chatApi.getUserChat(TAG, partnerId, topicInfoListener, topicInfoErrorListener);
			}
		}
		clanManager.trackScreen("conversation");
	}

	/**
	 * Sets up the singletons and fields that createContentView and the loaders read: daoManager,
	 * preferences, adapter, conversationManager and currentUserId. It also registers the message
	 * receiver and the call-state listener.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = AppUtils.getOrientation(context);
		daoManager = DaoManager.getInstance(context);
		// Null when the encrypted subscription file is empty or cannot be read or parsed.
		Subscription subs = loadSubscription();
		if (subs != null) {
			for (Subscription.SubscribeTopic subTopic : subs.topics) {
				Log.d(TAG, subTopic.topicName);
				subscribedTopics.add(subTopic.topicName);
			}
		}
		chatApi = ChatApi.getInstance().init(context);
		adapter = new MixedItemAdapter(context, messages);
		conversationManager = ConversationManager.getInstance(context);
		preferences = AppSettings.getInstance().init(context);
		currentUserId = preferences.getUserId();

		// The flag keeps the receiver from being registered twice; onDestroy unregisters it.
		if (!receiverRegistered) {
			registerMessageReceiver();
		}
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock that keeps the CPU awake while recording; startRecording acquires it
		// only after the recorder has started, and stopRecording releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		adapter = new MixedItemAdapter(context, messages);
	}

	/**
	 * Runs only once topicId is known: it marks the topic active, announces it by broadcast when
	 * the package named below is installed, and removes this topic's stored notification and its
	 * system notification.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(topicId)) {
			// topicInfoListener calls onResume again after it learns topicId, so a chat opened by
			// user or alias id still gets this step.
			preferences.setActiveTopicId(topicId);
			if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
				Intent intent = new Intent("com.torderio.android.currentActiveTopic");
				intent.putExtra("topicId", topicId);
				context.sendBroadcast(intent);
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			long notificationId = daoManager.getNotificationId(topicId);
			// A value of 0 means the topic has no stored notification; otherwise the record, its
			// message ids and the system notification (the id cast to int) are all removed.
			if (notificationId != 0) {
				daoManager.getNotificationDao().deleteByKey(notificationId);
				daoManager.getNotificationMessageDao().deleteByKeyInTx(daoManager.getMessageIdByNotificationId(notificationId));
				notificationManager.cancel((int) notificationId);
			}
		}
	}

	/**
	 * Clears the active topic and broadcasts an empty topic id, undoing the announcement made in
	 * onResume.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		preferences.setActiveTopicId("");
		if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
			Intent intent = new Intent("com.torderio.android.currentActiveTopic");
			intent.putExtra("topicId", "");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Undoes onCreate and onAttach: unregisters the receiver and the EventBus subscription, then
	 * releases any recorder and wake lock.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(messageReceiver);
		EventBus.getDefault().unregister(this);
		stopRecording();
	}

	/**
	 * Every click first queues removal of any open sticker, photo or camera overlay in one
	 * transaction. Branches that open nothing commit it themselves; branches that open a dialog
	 * pass it to show(), which adds the new dialog and commits both changes together.
	 */
	@Override
	public void onClick(View v) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment stickerPanel = getFragmentManager().findFragmentByTag("sticker");
		if (stickerPanel != null) {
			transaction.remove(stickerPanel);
		}
		Fragment photoPickerFragment = getFragmentManager().findFragmentByTag("photoPickerFragment");
		if (photoPickerFragment != null) {
			transaction.remove(photoPickerFragment);
		}
		Fragment cameraFragment = getFragmentManager().findFragmentByTag("camera");
		if (cameraFragment != null) {
			transaction.remove(cameraFragment);
		}
		if (v == closeButton) {
			transaction.commit();
			dismiss();
		} else if (v == infoButton) {
			transaction.commit();
			if (!TextUtils.isEmpty(topicId)) {
				if (topic.getType().equals("clan")) {
					if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
						// Uri.encode protects the topic name inside the query string; the
						// placeholders are filled by position.
						String baseUrl = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
								topic.getTopicId(), Uri.encode(topic.getName()), userPrefs.getAccessToken(), currentUserId);
						Intent clanIntent = new Intent(Intent.ACTION_VIEW);
						clanIntent.setData(Uri.parse(baseUrl));
						clanIntent.setPackage("com.ralbetec.torderio");
						startActivity(clanIntent);
					} else {
						AppUtils.openWebsite(context);
					}
				} else {
					Logger.debug("is topic, not type clan, type = " + topic.getType());
					if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
						String userUrl = "";
						if (friendUser != null) {
							// The alias form of the link is used when the friend has an alias id,
							// and the user form otherwise.
							if (friendUser.getAliasId() != null) {
								userUrl = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
										friendUser.getAliasId(), Uri.encode(topic.getName()), userPrefs.getAccessToken(), currentUserId);
							} else {
								userUrl = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
										friendUser.getUserId(), Uri.encode(topic.getName()), userPrefs.getAccessToken(), currentUserId);
							}
						}
						Intent userIntent = new Intent(Intent.ACTION_VIEW);
						userIntent.setData(Uri.parse(userUrl));
						userIntent.setPackage("com.ralbetec.torderio");
						startActivity(userIntent);
					} else {
						AppUtils.openWebsite(context);
					}
				}
			} else {
				// Path for chats opened without a topic id; it returns early until resolveFriend
				// has found the partner.
				if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
					// the partner is known once the chat's users have loaded
					if (friendUser == null) {
						return;
					}
					String userUrl;
					// partnerId equals the user id argument only when the chat was opened with a
					// user id; otherwise it holds the alias id, so the alias link is built.
					if (partnerId.equals(getArguments().getString("userId"))) {
						userUrl = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
								friendUser.getUserId(), Uri.encode(friendUser.getDisplayName()), userPrefs.getAccessToken(), currentUserId);
					} else {
						userUrl = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
								friendUser.getAliasId(), Uri.encode(friendUser.getDisplayName()), userPrefs.getAccessToken(), currentUserId);
					}
					Intent userIntent = new Intent(Intent.ACTION_VIEW);
					userIntent.setData(Uri.parse(userUrl));
					userIntent.setPackage("com.ralbetec.torderio");
					startActivity(userIntent);
				} else {
					AppUtils.openWebsite(context);
				}
			}
		} else if (v == keyboardButton) {
			transaction.commit();
			inputField.setVisibility(View.VISIBLE);
			inputField.setFocusableInTouchMode(true);
			inputField.requestFocus();
			// In landscape the keyboard is forced open with toggleSoftInput before showSoftInput;
			// in portrait an implicit request is enough.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
			} else {
				inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
			}
		} else if (v == stickerButton) {
			// The chosen sticker comes back through StickerClickEvent.
			StickerPanel fragment = StickerPanel.newInstance(null);
			fragment.show(transaction, "sticker");
		} else if (v == textColorContainer) {
			// The chosen color comes back through TextColorSelectEvent.
			ColorPalettePopup palettePopup = new ColorPalettePopup(context);
			palettePopup.showAtLocation(textColorContainer, Gravity.NO_GRAVITY, 0, 0);
		} else if (v == photoButton) {
			// The chosen image comes back through SelectPhotoEvent.
			PhotoPickerFragment fragment = new PhotoPickerFragment();
			fragment.show(transaction, "photoPickerFragment");
		} else if (v == cameraContainer) {
			// Camera settings stored in preferences are passed to the camera dialog.
			CameraFragment fragment = CameraFragment.newInstance(preferences.getCameraSetting());
			fragment.show(transaction, "camera");
		} else if (v == actionButton) {
			transaction.commit();
			if (topicReady) {
				// Send mode with an empty field does nothing, while like mode sends even with an
				// empty field.
				if (actionButton.getContentDescription().equals("send") && TextUtils.isEmpty(inputField.getText().toString())) {
					return;
				}
				TextMessage textMessage = new TextMessage();
				boolean isAlias = setSenderInfo(textMessage);
				textMessage.setType("text");
				textMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
				textMessage.setMessageId(MessageJson.newObjectId());
				textMessage.setStatus(1);
				boolean showNick;
				// A divider and the nickname are added when the previous item came from someone
				// else; lastSenderId then becomes the user id, even when chatting as an alias.
				if (isFromOtherSender()) {
					lastSenderId = preferences.getUserId();
					// add divider
					DividerItem divider = new DividerItem(context);
					messages.add(divider);
					showNick = true;
				} else {
					showNick = false;
				}
				ChatItem messageItem;
				if (actionButton.getContentDescription().equals("send")) {
					// Trailing whitespace is removed, so "hi \n" is sent as "hi".
					textMessage.setText(inputField.getText().toString().replaceAll("\\s+$", ""));
					// Integer.toHexString of an opaque ARGB value has eight digits; dropping the
					// first two removes the alpha, so 0xFF1A2B3C becomes "1a2b3c".
					String colorHex = Integer.toHexString(textColor);
					textMessage.setTextColor(colorHex.substring(2, colorHex.length()));
					messageItem = new TextMessageItem(context, textMessage, ChatColors.parseColor(ChatColors.BLUE), showNick, true, daoManager);
				} else {
					textMessage.setText("(V)");
					messageItem = new TextMessageItem(context, textMessage, ChatColors.parseColor(ChatColors.BLUE), showNick, true, daoManager);
				}
				// insert=true also stores the message in the local database; the broadcast then
				// carries the JSON payload to the topic's publish path.
				addMessage(messageItem, true);
				broadcastMessage(topic.getPathPub(), MessageJson.buildTextMessage(textMessage, topic.getTopicId(), isAlias), textMessage.getMessageId());
				// Clearing the field fires afterTextChanged, which sets the action button's mode
				// again.
				inputField.setText("");
			}
		}
	}

	/**
	 * Hold-to-record. Press starts recording; release stops it and sends only if held at least
	 * 1000 ms. The length comes from second-resolution stamps: start 100.9 s becomes 100, stop
	 * 103.2 s becomes 103, giving a length of 3. Returns false so the view's own touch handling
	 * still runs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressTime = System.currentTimeMillis();
			startRecording();
			// The start stamp is taken after startRecording returns, so the recorder's setup time
			// is not counted in the length.
			recordStartTime = System.currentTimeMillis() / 1000;
			break;
		case MotionEvent.ACTION_UP:
			stopRecording();
			if (System.currentTimeMillis() - pressTime < 1000) {
				Toast.makeText(context, "Hold to send voice message", Toast.LENGTH_LONG).show();
			} else {
				recordStopTime = System.currentTimeMillis() / 1000;
				voiceLength = recordStopTime - recordStartTime;
				sendVoiceMessage();
			}
			break;
		// A cancelled gesture stops the recorder and sends nothing.
		case MotionEvent.ACTION_CANCEL:
			stopRecording();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public final void onAnimationStart() {
	}

	@Override
	public final void onAnimationEnd() {
	}

	// hides the title banner three seconds after it was shown
	void hideTitleLater() {
		// A Handler created without arguments binds to the calling thread's looper, so this must
		// be called on the UI thread for the view change to be legal.
		Handler handler = new Handler();
		Runnable hideTitle = new Runnable() {
			@Override
			public void run() {
				titleContainer.setVisibility(View.GONE);
			}
		};
		handler.removeCallbacks(hideTitle);
		handler.postDelayed(hideTitle, 3000);
	}

	/**
	 * The filter names the same action that broadcastMessage sends, and passing the permission
	 * limits delivery to senders that hold it; ChatBroadcastReceiver gets this fragment so it can
	 * call back into it.
	 */
	private void registerMessageReceiver() {
		if (!receiverRegistered) {
			messageReceiver = new ChatBroadcastReceiver(this);
			context.registerReceiver(messageReceiver, new IntentFilter("com.ralbetec.torderio.MESSAGE"), AppConstants.BROADCAST_PERMISSION, null);
			receiverRegistered = true;
		}
	}

	/**
	 * Reads the encrypted subs.torderio file stored under the package name; empty content or any
	 * exception gives null, which onCreate treats as having no subscriptions.
	 */
	private Subscription loadSubscription() {
		Subscription subscription = null;
		try {
			String fileContent = AppUtils.readEncryptedFile(context.getPackageName(), "subs.torderio");
			if (!TextUtils.isEmpty(fileContent)) {
				subscription = JsonParser.parseSubscription(new JSONObject(fileContent));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscription;
	}

	/**
	 * The sender is the aliasId when the "from" object has one, otherwise the userId. A change of
	 * sender adds a divider and shows the nickname. After the item is added, the action button
	 * mode is recalculated when the input is empty. A missing field throws JSONException and the
	 * message is dropped with a stack trace.
	 */
	void handleIncomingMessage(final JSONObject json) {
		try {
			String messageType = json.getString("type");
			JSONObject from = json.getJSONObject("from");
			// The result is discarded; the call is there so a payload without messageId throws
			// before any divider or item is added.
			json.getString("messageId");

			String senderId;
			int type;
			if (from.has("aliasId")) {
				type = 1;
				senderId = from.getString("aliasId");
			} else {
				type = 0;
				senderId = from.getString("userId");
			}
			String senderName = from.getString("fullname");
			boolean checkedLastSender = true;
			// TextUtils.equals also handles the initial empty lastSenderId, so the first incoming
			// message always gets a divider.
			if ((!TextUtils.equals(senderId, lastSenderId))) {
				lastSenderId = senderId;
				DividerItem divider = new DividerItem(context);
				messages.add(divider);
			} else {
				checkedLastSender = false;
			}
			if (type == 1) {
				if (!TextUtils.equals(senderId, topic.getAliasId())) {
				}
			} else {
				TextUtils.equals(senderId, currentUserId);
			}
			addMessageByType(messageType, json, senderId, senderName, checkedLastSender);
			// Text already typed keeps the button in send mode; only an empty field is switched.
			if (TextUtils.isEmpty(inputField.getText().toString())) {
				// On alias topics the own identity is the topic alias, otherwise the user id; the
				// newest message being one's own puts the button in send mode, anyone else's puts
				// it in like mode.
				if (topic.getAliasId() != null) {
					if (lastSenderId.equals(topic.getAliasId())) {
						actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
						actionButton.setContentDescription("send");
					} else {
						actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
						actionButton.setContentDescription("like");
					}
				} else {
					if (lastSenderId.equals(preferences.getUserId())) {
						actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
						actionButton.setContentDescription("send");
					} else {
						actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
						actionButton.setContentDescription("like");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the types "text", "sticky", "image" and "voice" to a model and a gray, not-own item.
	 * The timestamp is the local receive time, and the status is 0. Other types add nothing,
	 * though the caller may already have added a divider.
	 */
	final void addMessageByType(String messageType, JSONObject json, String senderId, String senderName, boolean checkedLastSender) throws JSONException {
		if (TextUtils.equals(messageType, "text")) {
			TextMessage textMessage = new TextMessage();
			textMessage.setText(json.getString("text"));
			if (json.has("textColor")) {
				textMessage.setTextColor(json.getString("textColor"));
			} else {
				// Texts without a color fall back to black, written as six hex digits like
				// outgoing colors.
				textMessage.setTextColor("000000");
			}
			textMessage.setMessageId(json.getString("messageId"));
			textMessage.setFromUserId(senderId);
			textMessage.setFromUserName(senderName);
			textMessage.setType("text");
			textMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			textMessage.setStatus(0);
			TextMessageItem textMessageItem = new TextMessageItem(context, textMessage, ChatColors.parseColor(ChatColors.GRAY_TEXT), checkedLastSender, false, daoManager);
			// insert=false: live incoming messages are shown but not written to the local database
			// here.
			addMessage(textMessageItem, false);
		} else if (TextUtils.equals(messageType, "sticky")) {
			StickerMessage stickerMessage = new StickerMessage();
			stickerMessage.setMessageId(json.getString("messageId"));
			stickerMessage.setFromUserId(senderId);
			stickerMessage.setFromUserName(senderName);
			stickerMessage.setStickerId(json.getString("emojiId"));
			stickerMessage.setType("sticky");
			stickerMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			stickerMessage.setStatus(0);
			StickerItem stickerItem = new StickerItem(context, stickerMessage, TAG, ChatColors.parseColor(ChatColors.GRAY_TEXT), checkedLastSender, false);
			addMessage(stickerItem, false);
		} else if (TextUtils.equals(messageType, "image")) {
			ImageMessage imageMessage = new ImageMessage();
			imageMessage.setMessageId(json.getString("messageId"));
			imageMessage.setFromUserId(senderId);
			imageMessage.setFromUserName(senderName);
			imageMessage.setAttachmentId(json.getString("attachmentId"));
			imageMessage.setHeight(json.getInt("height"));
			imageMessage.setThumb(json.getString("thumb"));
			imageMessage.setUrl(json.getString("url"));
			imageMessage.setWidth(json.getInt("width"));
			imageMessage.setType("image");
			imageMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			imageMessage.setStatus(0);
			ImageItem imageItem = new ImageItem(activity, imageMessage, ChatColors.parseColor(ChatColors.GRAY_TEXT), checkedLastSender, false);
			addMessage(imageItem, false);
		} else if (TextUtils.equals(messageType, "voice")) {
			VoiceMessage voiceMessage = new VoiceMessage();
			voiceMessage.setMessageId(json.getString("messageId"));
			voiceMessage.setFromUserId(senderId);
			voiceMessage.setFromUserName(senderName);
			voiceMessage.setAttachmentId(json.getString("attachmentId"));
			voiceMessage.setUrl(json.getString("url"));
			voiceMessage.setLength(json.getLong("length"));
			voiceMessage.setType("voice");
			voiceMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			voiceMessage.setStatus(0);
			VoiceItem item = new VoiceItem(activity, voiceMessage, ChatColors.parseColor(ChatColors.GRAY_TEXT), checkedLastSender, false);
			addMessage(item, false);
		}
	}

	/**
	 * Scans from the newest item back, because a duplicate is most likely to be recent, and
	 * returns at the first item with the same message id.
	 */
	private boolean containsMessage(ChatItem message) {
		Message msg = message.getMessage();
		for (int i = messages.size() - 1; i >= 0; i--) {
			ChatItem item = messages.get(i);
			if (msg.getMessageId().equals(item.getMessage().getMessageId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The duplicate check runs on a background thread and its result is handled on the UI thread.
	 * A duplicate id is logged and dropped; otherwise the item is added to the list view and, when
	 * insert is true, stored with the value 1 under the topic id.
	 */
	void addMessage(final ChatItem message, final boolean insert) {
		Task.callInBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return containsMessage(message);
			}
		}).continueWith(new Continuation<Boolean, Object>() {
			@Override
			public Object then(final Task<Boolean> task) throws Exception {
				if (task.getResult()) {
					Log.d(TAG, "Message already added");
				} else {
					conversationList.addConversation(message);
					if (insert) {
						conversationManager.addMessageToDB(message.getMessage(), 1, topic.getTopicId());
					}
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	/**
	 * Packs the channel, payload and message id into the extras arg1, arg2 and arg3 with the
	 * msgtype value 23, and sends them with the broadcast permission, on the action the registered
	 * receiver also listens to.
	 */
	private void broadcastMessage(String channel, String payload, String messageId) {
		Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
		Bundle bundle = new Bundle();
		bundle.putInt("msgtype", 23);
		bundle.putString("arg1", channel);
		bundle.putString("arg2", payload);
		bundle.putString("arg3", messageId);
		intent.putExtras(bundle);
		context.sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
	}

	/**
	 * Keeps a single marker at the end of the list; its text comes from the seen message computed
	 * over every topic id recorded so far.
	 */
	void showSeenMarker(String topicId) {
		if (seenMarker != null) {
			messages.remove(seenMarker);
		}
		if (!seenTopics.contains(topicId)) {
			seenTopics.add(topicId);
		}
		seenMarker = new SeenItem(context, ConversationManager.getSeenMessage(context, seenTopics));
		messages.add(messages.size(), seenMarker);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The status is updated in the background by MarkMessageSentCallable, then the rows are
	 * redrawn on the UI thread.
	 */
	void markMessageSent(final String messageId) {
		Task.callInBackground(new MarkMessageSentCallable(this, messageId)).continueWith(new Continuation<Object, Void>() {
			@Override
			public Void then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The failed message's id arrives in the "arg1" extra of the bundle.
	 */
	void markMessageFailed(Bundle args) {
		final String messageId = args.getString("arg1");
		Task.callInBackground(new MarkMessageFailedCallable(this, messageId)).continueWith(new Continuation<Object, Void>() {
			@Override
			public Void then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Also true while lastSenderId is still empty, so the first outgoing message gets a divider.
	 */
	final boolean isFromOtherSender() {
		return !TextUtils.equals(lastSenderId, preferences.getUserId());
	}

	/**
	 * Fills the sender as the user from preferences, or as the topic alias when currentAliasId is
	 * set; the returned flag is the isAlias argument for the MessageJson builders.
	 */
	private boolean setSenderInfo(Message textMessage) {
		boolean isAlias;
		if (currentAliasId == null) {
			textMessage.setFromUserId(preferences.getUserId());
			textMessage.setFromUserName(preferences.getUserName());
			isAlias = false;
		} else {
			textMessage.setFromAliasId(topic.getAliasId());
			textMessage.setFromUserName(topic.getAliasName());
			isAlias = true;
		}
		return isAlias;
	}

	private void showKeyboard() {
		inputField.setVisibility(View.VISIBLE);
		inputField.setFocusableInTouchMode(true);
		inputField.requestFocus();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Uses users from the local database when any exist; otherwise it requests them from the
	 * server, and the listener then calls resolveFriend.
	 */
	void loadTopicUsers(String topicId) {
		topicUsers = conversationManager.getTopicUserList(topicId);
		if (topicUsers.size() == 0) {
			chatApi.getChatUsers(TAG, topicId, "", createChatUsersListener(topicId), createErrorListener());
		} else {
			resolveFriend();
		}
	}

	/**
	 * For alias_alias and user_alias topics it finds this user's own entry and copies its alias
	 * onto the topic, the database and the hint. It then picks the friend: an alias entry other
	 * than the topic alias, or a non-alias entry whose user id differs from ours. Finally it
	 * starts history loading at historyOffset, which is 0 on first open.
	 */
	final void resolveFriend() {
		// resolve aliases chatting as (user-user, user-alias, alias-alias)
		if (!TextUtils.isEmpty(topic.getSubType()) || topic.getSubType() != null) {
			// The subtype names are compared case-insensitively.
			if (topic.getSubType().equalsIgnoreCase("alias_alias") || topic.getSubType().equalsIgnoreCase("user_alias")) {
				for (UserEntity u : topicUsers) {
					if (u.getUserId() != null) {
						if (u.getUserId().equals(preferences.getUserId())) {
							topic.setAliasId(u.getAliasId());
							topic.setAliasAvatar(u.getAvatar());
							topic.setAliasName(u.getDisplayName());
							Alias alias = new Alias();
							alias.setAliasId(u.getAliasId());
							alias.setAvatar(u.getAvatar());
							alias.setAliasName(u.getDisplayName());
							conversationManager.updateTopicAlias(topic.getTopicId(), alias);
							inputField.setHint(String.format(daoManager.getStringByKey("chatting_as", userId), alias.getAliasName()));
						}
					}
				}
			}
		}
		// resolve friend info
		for (UserEntity u : topicUsers) {
			if (u.getAliasId() != null) {
				if (!u.getAliasId().equals(topic.getAliasId())) {
					friendUser = u;
					Logger.debug("Friend: " + friendUser.getDisplayName());
				}
				// Entries with an alias id are judged only by alias and never reach the user id
				// comparison.
				continue;
			}
			if (!u.getUserId().equals(preferences.getUserId())) {
				friendUser = u;
				Logger.debug("Friend: " + friendUser.getDisplayName());
			}
		}
		loadCachedHistory(historyOffset);
	}

	/**
	 * Passed to getChatHistory as the history type; this class never assigns it after this
	 * initializer.
	 */
	private String historyType = "";

	/**
	 * Acts only on status true with errorCode 0; other responses leave topicUsers unchanged and
	 * history unloaded.
	 */
	private Response.Listener<JSONObject> createChatUsersListener(final String topicId) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean result = response.getBoolean("status");
					int code = response.getInt("errorCode");
					if (result && code == 0) {
						topicUsers = JsonParser.parseUserEntities(response);
						resolveFriend();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Set by onLoadMore. When the cache page is empty it selects a network request for messages
	 * before oldestMessageId, and an empty batch then removes the scroll listener.
	 */
	boolean loadingMore = false;
	/**
	 * Paging cursor for older history, sent as the "before" id.
	 */
	private String oldestMessageId = "";
	/**
	 * Paging cursor for newer history, sent as the "after" id.
	 */
	String newestMessageId = "";
	/**
	 * Sender of the previous message processed in appendMessages; a change adds a divider between
	 * history items.
	 */
	private String previousSenderId = "";
	/**
	 * Sender of the newest message shown. It decides dividers for messages added after history and
	 * the like or send mode of the action button.
	 */
	String lastSenderId = "";
	/**
	 * Holds the current batch while appendMessages converts it; cleared at the end of each call.
	 */
	private List<Message> pendingMessages = new ArrayList<Message>();
	/**
	 * Index in messages where the next history item goes: 0 to prepend an older batch, or
	 * messages.size() to append a newer one; reset to 0 after each batch.
	 */
	private int insertPosition = 0;
	private int loadedCount = 0;
	/**
	 * Volatile because it is set from response callbacks and read by the send path.
	 */
	volatile boolean topicReady = false;
	/**
	 * Offset of the next cached page in the local database, raised by 20 on each load-more.
	 */
	int historyOffset = 0;

	/**
	 * Reads one cached page in the background and handles it on the UI thread. A non-empty page is
	 * prepended and sets the oldest cursor; fewer than 10 messages also requests the network page
	 * before the oldest. A stored after id then requests newer messages. An empty page requests
	 * older messages when loading more, or a first page with no cursors otherwise.
	 */
	void loadCachedHistory(final int offset) {
		Task.callInBackground(new Callable<List<Message>>() {
			@Override
			public List<Message> call() throws Exception {
				return conversationManager.getCachedChatHistory(topic.getTopicId(), offset);
			}
		}).continueWith(new Continuation<List<Message>, Object>() {
			@Override
			public Object then(final Task<List<Message>> task) throws Exception {
				List<Message> cache = task.getResult();
				if (cache.size() > 0) {
					Logger.debug(context, "load more from db");
					loadedCount = cache.size();
					appendMessages(cache, false);
					oldestMessageId = findOldestMessageId(cache);
					// Example: a cache page of 6 messages is shown, and the network is asked for
					// the messages before the oldest of those 6.
					if (cache.size() < 10) {
						Logger.debug("message from db < 10. beforeMessageId = " + oldestMessageId);
						loadMessagesPage(oldestMessageId, "");
					} else {
						loadMoreProgress.setVisibility(View.GONE);
					}
					newestMessageId = conversationManager.getAfterMessageId(topic.getTopicId());
					if (!TextUtils.isEmpty(newestMessageId)) {
						Logger.debug("afterMessageId = " + newestMessageId);
						loadMessagesPage("", newestMessageId);
					}
				} else if (loadingMore) {
					Logger.debug(context, "load more from network");
					loadMessagesPage(oldestMessageId, "");
				} else {
					Logger.debug(context, "load from network");
					loadMessagesPage("", "");
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Collections.min throws on an empty list; the only call comes after a non-empty check.
	 */
	private String findOldestMessageId(List<Message> messages) {
		Message object = Collections.min(messages, new TimestampComparator());
		return object.getMessageId();
	}

	/**
	 * Orders messages by their parsed ISO timestamps; comparing the longs directly avoids the
	 * overflow of subtracting them and casting to int.
	 */
	private final class TimestampComparator implements Comparator<Message> {

		@Override
		public int compare(Message m1, Message m2) {
			long time1 = AppUtils.parseIsoDate(m1.getTimestamp());
			long time2 = AppUtils.parseIsoDate(m2.getTimestamp());

			return time1 > time2 ? 1 : (time1 < time2 ? -1 : 0);
		}
	}

	private void loadMessagesPage(String before, String after) {
		// The listener's flag is true only for an after-cursor request, which marks the batch as
		// newer messages.
		chatApi.getChatHistory(TAG, topic.getTopicId(), historyType, before, after, new ChatHistoryResponseListener(this, !TextUtils.isEmpty(after)), createErrorListener());
	}

	/**
	 * Treats the response as an older batch: prepended and not stored in the database.
	 */
	private Response.Listener<JSONObject> createMoreMessagesListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handleHistoryResponse(response, false);
			}
		};
	}

	/**
	 * Hides both spinners, and enables input only when a topic has been loaded, so typing stays
	 * blocked if the topic is unknown.
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Logger.info(context, "request error");
				volleyError.printStackTrace();
				loadingProgress.setVisibility(View.GONE);
				loadMoreProgress.setVisibility(View.GONE);
				inputField.setEnabled(topic != null);
			}
		};
	}

	/**
	 * The newer flag becomes insertToDb: newer batches are appended and stored, older ones are
	 * prepended only.
	 */
	void displayChatHistory(JSONObject response, boolean newer) {
		handleHistoryResponse(response, newer);
	}

	void markTopicReady() {
		topicReady = true;
	}

	/**
	 * Always hides the spinner and enables input, even on a failed response. Only status true with
	 * errorCode 0 and a non-empty parsed list reaches appendMessages.
	 */
	private void handleHistoryResponse(JSONObject response, boolean insertToDb) {
		loadingProgress.setVisibility(View.GONE);
		inputField.setEnabled(true);
		try {
			if (response != null) {
				boolean result = response.getBoolean("status");
				int code = response.getInt("errorCode");
				if (result && code == 0) {
					List<Message> messages = JsonParser.parseMessages(response);
					if (messages.size() > 0) {
						appendMessages(messages, insertToDb);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges one history batch, ordered oldest first. Older batches are prepended from index 0;
	 * newer ones are appended at the end and stored with status 0. A divider goes in wherever the
	 * sender changes. Items are blue and own when the sender matches the current user, or the
	 * current alias when one is set, and gray otherwise. The scroll position is then restored so
	 * prepending does not move the visible rows.
	 */
	private void appendMessages(List<Message> list, boolean insertToDb) {
		// With no sender known yet, the last element, the newest, seeds lastSenderId from its
		// alias id or else its user id.
		if (TextUtils.isEmpty(lastSenderId)) {
			if (list.get(list.size() - 1).getFromAliasId() != null) {
				lastSenderId = list.get(list.size() - 1).getFromAliasId();
			} else {
				lastSenderId = list.get(list.size() - 1).getFromUserId();
			}
		}
		// The visible position and the first child's top offset are saved before the list changes.
		int currentPosition = conversationList.getLastVisiblePosition();
		View firstChild = conversationList.getChildAt(0);
		int top = (firstChild == null) ? 0 : firstChild.getTop();
		if (list.size() != 0) {
			for (Message m : list) {
				pendingMessages.add(m);
			}
			int count = pendingMessages.size();
			if (insertToDb) {
				insertPosition = messages.size();
				Logger.debug(context, "Add: " + insertPosition);
			}
			for (int i = 0; i < count; i++) {
				Message message = pendingMessages.get(i);
				if (insertToDb) {
					conversationManager.addMessageToDB(message, 0, topicId);
				}
				boolean showNick;
				String messageType = message.getType();
				// Alias messages are grouped by alias id and others by user id when deciding
				// dividers and nicknames.
				if (message.getFromAliasId() != null) {
					if (!TextUtils.equals(message.getFromAliasId(), previousSenderId)) {
						showNick = true;
						previousSenderId = message.getFromAliasId();
						DividerItem divider = new DividerItem(context);
						messages.add(insertPosition, divider);
						insertPosition++;
					} else {
						showNick = false;
					}
				} else {
					if (!TextUtils.equals(message.getFromUserId(), previousSenderId)) {
						showNick = true;
						previousSenderId = message.getFromUserId();
						DividerItem divider = new DividerItem(context);
						messages.add(insertPosition, divider);
						insertPosition++;
					} else {
						showNick = false;
					}
				}
				if (TextUtils.equals(messageType, "text")) {
					TextMessageItem textItem;
					if (currentAliasId == null) {
						if (TextUtils.equals(currentUserId, message.getFromUserId())) {
							textItem = new TextMessageItem(context, (TextMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true, daoManager);
							Log.d(TAG, message.getFromUserId() + " == " + currentUserId + ", " + ((TextMessage) message).getText());
						} else {
							textItem = new TextMessageItem(context, (TextMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false, daoManager);
							Log.d(TAG, message.getFromUserId() + " != " + currentUserId + ", " + ((TextMessage) message).getText());
						}
					} else {
						Log.d(TAG, currentAliasId + " == " + message.getFromAliasId());
						if (TextUtils.equals(currentAliasId, message.getFromAliasId())) {
							textItem = new TextMessageItem(context, (TextMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true, daoManager);
						} else {
							textItem = new TextMessageItem(context, (TextMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false, daoManager);
						}
					}
					messages.add(insertPosition, textItem);
					insertPosition++;
				} else if (TextUtils.equals(messageType, "add_user") || TextUtils.equals(messageType, "kick_user")) {
					TextItem noticeItem;
					noticeItem = new TextItem(context, (TextMessage) message);
					messages.add(insertPosition, noticeItem);
					insertPosition++;
				} else if (TextUtils.equals(messageType, "sticky")) {
					StickerItem stickerItem;
					if (currentAliasId == null) {
						if (TextUtils.equals(currentUserId, message.getFromUserId())) {
							stickerItem = new StickerItem(activity, (StickerMessage) message, TAG, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							stickerItem = new StickerItem(activity, (StickerMessage) message, TAG, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					} else {
						if (TextUtils.equals(currentAliasId, message.getFromAliasId())) {
							stickerItem = new StickerItem(activity, (StickerMessage) message, TAG, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							stickerItem = new StickerItem(activity, (StickerMessage) message, TAG, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					}
					messages.add(insertPosition, stickerItem);
					insertPosition++;
				} else if (TextUtils.equals(messageType, "image")) {
					ImageItem imageItem;
					if (currentAliasId == null) {
						if (TextUtils.equals(currentUserId, message.getFromUserId())) {
							imageItem = new ImageItem(activity, (ImageMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							imageItem = new ImageItem(activity, (ImageMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					} else {
						if (TextUtils.equals(currentAliasId, message.getFromAliasId())) {
							imageItem = new ImageItem(activity, (ImageMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							imageItem = new ImageItem(activity, (ImageMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					}
					messages.add(insertPosition, imageItem);
					insertPosition++;
				} else if (TextUtils.equals(messageType, "voice")) {
					VoiceItem voiceItem;
					if (currentAliasId == null) {
						if (TextUtils.equals(currentUserId, message.getFromUserId())) {
							voiceItem = new VoiceItem(activity, (VoiceMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							voiceItem = new VoiceItem(activity, (VoiceMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					} else {
						if (TextUtils.equals(currentAliasId, message.getFromAliasId())) {
							voiceItem = new VoiceItem(activity, (VoiceMessage) message, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
						} else {
							voiceItem = new VoiceItem(activity, (VoiceMessage) message, ChatColors.parseColor(ChatColors.GRAY_TEXT), showNick, false);
						}
					}
					messages.add(insertPosition, voiceItem);
					insertPosition++;
				}
			}
			// In an oldest-first batch the first element is the new oldest cursor for an older
			// batch, and the last element is the new newest cursor for a newer one.
			if (!insertToDb) {
				oldestMessageId = pendingMessages.get(0).getMessageId();
			} else {
				newestMessageId = pendingMessages.get(pendingMessages.size() - 1).getMessageId();
			}
			adapter.notifyDataSetChanged();
			// The selection moves down by the batch size: with last visible position 12 and 20
			// prepended items, position 32 is placed at the saved top offset.
			int position = pendingMessages.size();
			conversationList.setSelectionFromTop(currentPosition + position, top);
			pendingMessages.clear();
			insertPosition = 0;
			// Set to the user id of the batch's first message, the one that borders the next older
			// batch.
			previousSenderId = list.get(0).getFromUserId();
			if (topic.getAliasId() != null) {
				if (lastSenderId.equals(topic.getAliasId())) {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
					actionButton.setContentDescription("send");
				} else {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
					actionButton.setContentDescription("like");
				}
			} else {
				if (lastSenderId.equals(preferences.getUserId())) {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
					actionButton.setContentDescription("send");
				} else {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
					actionButton.setContentDescription("like");
				}
			}
		} else {
			// An empty batch while loading more means no older history is left, so the scroll
			// listener is removed and onLoadMore stops firing.
			if (loadingMore) {
				conversationList.setOnScrollListener(null);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * If one's own identity (the topic alias or the user id) sent the newest message, the button
	 * is always in send mode. Otherwise blank or whitespace-only text shows like and anything else
	 * shows send; for example, with the friend last and "  " typed, the button shows like.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (topic.getAliasId() != null) {
			if (!lastSenderId.equals(topic.getAliasId())) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
					actionButton.setContentDescription("like");
				} else {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
					actionButton.setContentDescription("send");
				}
			} else {
				actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
				actionButton.setContentDescription("send");
			}
		} else {
			if (!lastSenderId.equals(preferences.getUserId())) {
				if (TextUtils.isEmpty(s.toString().trim())) {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("ic_chat_like.png")));
					actionButton.setContentDescription("like");
				} else {
					actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
					actionButton.setContentDescription("send");
				}
			} else {
				actionIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_send.png")));
				actionButton.setContentDescription("send");
			}
		}
	}

	/**
	 * Each call moves the cache offset by one page of 20, from 0 to 20 to 40, shows the header
	 * spinner and reads that page through loadCachedHistory.
	 */
	@Override
	public final void onLoadMore() {
		loadingMore = true;
		loadMoreProgress.setVisibility(View.VISIBLE);
		historyOffset = historyOffset + 20;
		loadCachedHistory(historyOffset);
	}

	/**
	 * Uses the topic from the local database when present: it marks the topic ready, sets the
	 * hint, active topic and avatar, then loads users. Otherwise it requests the topic from the
	 * server, and the wrapper listener passes the result to topicInfoListener.
	 */
	private void loadTopic(String topicId) {
		Logger.debug("get topic info");
		topic = conversationManager.getTopicById(topicId);
		if (topic == null) {
			chatApi.getChat(TAG, topicId, createTopicInfoListener(), createErrorListener());
		} else {
			topicReady = true;
			currentAliasId = topic.getAliasId();
			if (currentAliasId != null) {
				inputField.setHint(String.format(daoManager.getStringByKey("chatting_as", userId), topic.getAliasName()));
			} else {
				inputField.setHint(String.format(daoManager.getStringByKey("write_a_message", userId), topic.getAliasName()));
			}
			preferences.setActiveTopicId(topicId);
			avatarImage.setImageUrl(topic.getImage(), RequestManager.getImageLoader());
			loadTopicUsers(topicId);
		}
	}

	/**
	 * Shared success handler for the topic, user chat and alias chat requests. It parses the
	 * topic, sets alias, hint, ready flag, avatar and active topic, then stores topicId and caches
	 * the topic. A failed status shows the server's message in a toast.
	 */
	private Response.Listener<JSONObject> topicInfoListener = new Response.Listener<JSONObject>() {
		@Override
		public final void onResponse(JSONObject response) {
			Logger.info(context, "get chat info success");
			Logger.debug(context, response.toString());
			try {
				boolean result = response.getBoolean("status");
				int code = response.getInt("errorCode");
				if (result && code == 0) {
					topic = JsonParser.parseTopic(response);
					currentAliasId = topic.getAliasId();
					if (currentAliasId != null) {
						inputField.setHint(String.format(daoManager.getStringByKey("chatting_as", userId), topic.getAliasName()));
					} else {
						inputField.setHint(String.format(daoManager.getStringByKey("write_a_message", userId), topic.getAliasName()));
					}
					topicReady = true;
					avatarImage.setImageUrl(topic.getImage(), RequestManager.getImageLoader());
					preferences.setActiveTopicId(topic.getTopicId());
					topicId = topic.getTopicId();
					// Runs onResume again, now that topicId is known, so the notification clearing
					// and active-topic broadcast skipped earlier take place.
					onResume();
					conversationManager.addTopicToDB(topic);
					loadTopicUsers(topic.getTopicId());
				} else {
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Hides only the main spinner; the input field stays disabled because no topic is known.
	 */
	private Response.ErrorListener topicInfoErrorListener = new Response.ErrorListener() {
		@Override
		public final void onErrorResponse(VolleyError volleyError) {
			Logger.info(context, "get chat info error");
			volleyError.printStackTrace();
			loadingProgress.setVisibility(View.GONE);
		}
	};

	private Response.Listener<JSONObject> createTopicInfoListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				topicInfoListener.onResponse(response);
			}
		};
	}

	/**
	 * Positions 0 to 5 map to black, dark blue, green, red, orange (stored as "yellow") and
	 * purple. The stored name is what createContentView reads on the next open. Other positions
	 * keep the current color but reapply it to the field.
	 */
	public void onEventMainThread(Event.TextColorSelectEvent event) {
		switch (event.getPosition()) {
			case 0:
				textColor = ChatColors.parseColor(ChatColors.BLACK);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
				preferences.setTextColor("black");
				break;
			case 1:
				textColor = ChatColors.parseColor(ChatColors.DARK_BLUE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
				preferences.setTextColor("blue");
				break;
			case 2:
				textColor = ChatColors.parseColor(ChatColors.GREEN);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
				preferences.setTextColor("green");
				break;
			case 3:
				textColor = ChatColors.parseColor(ChatColors.RED);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
				preferences.setTextColor("red");
				break;
			case 4:
				textColor = ChatColors.parseColor(ChatColors.ORANGE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
				preferences.setTextColor("yellow");
				break;
			case 5:
				textColor = ChatColors.parseColor(ChatColors.PURPLE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
				preferences.setTextColor("purple");
				break;
			default:
				break;
		}
		inputField.setTextColor(textColor);

	}

	/**
	 * Turns the picked MediaStore id into an external image content URI and starts the
	 * decode-and-upload chain.
	 */
	public void onEventMainThread(Event.SelectPhotoEvent event) {
		long imageId = event.getId();
		Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		ContentResolver resolver = activity.getContentResolver();
		loadImageTask(resolver, imageUri);
	}

	/**
	 * Builds the sticker message like a text send, with a new id, status 1 and a divider on sender
	 * change; it then shows and stores it and publishes it to the topic.
	 */
	public void onEventMainThread(Event.StickerClickEvent event) {
		StickerMessage stickerMessage = new StickerMessage(event.getStickerId());
		boolean isAlias = setSenderInfo(stickerMessage);
		stickerMessage.setType("sticky");
		stickerMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
		stickerMessage.setMessageId(MessageJson.newObjectId());
		stickerMessage.setStatus(1);
		boolean showNick;
		if (isFromOtherSender()) {
			lastSenderId = preferences.getUserId();
			DividerItem divider = new DividerItem(context);
			messages.add(divider);
			showNick = true;
		} else {
			showNick = false;
		}
		StickerItem stickerItem = new StickerItem(context, stickerMessage, TAG, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
		addMessage(stickerItem, true);
		broadcastMessage(topic.getPathPub(), MessageJson.buildStickerMessage(stickerMessage, topic.getTopicId(), isAlias), stickerMessage.getMessageId());
	}

	/**
	 * Resets the message to status 1 with a fresh timestamp, then sends it again by type, compared
	 * case-insensitively. Text and stickers are broadcast again at once; images and voice are
	 * uploaded first when no upload has succeeded.
	 */
	public void onEventMainThread(Event.ResendMessageEvent event) {
		String type = event.getMessage().getType();
		boolean isAlias = currentAliasId != null;
		if (type.equalsIgnoreCase("text")) {
			TextMessage message = (TextMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			broadcastMessage(topic.getPathPub(), MessageJson.buildTextMessage(message, topic.getTopicId(), isAlias), event.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("image")) {
			final ImageMessage message = (ImageMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			adapter.notifyDataSetChanged();
			// A local path remains only until an upload succeeds, since handleImageUploadResponse
			// clears it; its presence means the file must be uploaded again.
			if (message.getLocalPath() != null && !TextUtils.isEmpty(message.getLocalPath())) {
				Task<String> task = uploadToServer(message.getLocalPath(), "image", preferences.getAccessToken(), topic.getTopicId());
				task.continueWith(new Continuation<String, Object>() {
					@Override
					public Object then(Task<String> task) throws Exception {
						handleImageUploadResponse(task.getResult(), message);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			} else {
				// Already uploaded: local data is cleared, the record is updated, and the existing
				// url is broadcast again.
				if (message.getUrl() != null && !TextUtils.isEmpty(message.getUrl())) {
					message.setLocalBitmap(null);
					message.setLocalPath("");
					message.setStatus(1);

					conversationManager.updateImageMessage(message);
					isAlias = currentAliasId != null;
					broadcastMessage(topic.getPathPub(), MessageJson.buildImageMessage(message, topic.getTopicId(), isAlias), message.getMessageId());
				}
			}
		} else if (type.equalsIgnoreCase("sticky")) {
			StickerMessage message = (StickerMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			broadcastMessage(topic.getPathPub(), MessageJson.buildStickerMessage(message, topic.getTopicId(), isAlias), event.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("voice")) {
			final VoiceMessage message = (VoiceMessage) event.getMessage();
			message.setStatus(1);
			message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
			// An empty attachment id means no upload succeeded, so the url still holds the local
			// recording path set in sendVoiceMessage.
			if (TextUtils.isEmpty(message.getAttachmentId())) {
				uploadToServer(message.getUrl(), "voice", preferences.getAccessToken(), topic.getTopicId()).continueWith(new Continuation<String, Object>() {
					@Override
					public Object then(Task<String> task) throws Exception {
						handleVoiceUploadResponse(task.getResult(), message);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			} else {
				broadcastMessage(topic.getPathPub(), MessageJson.buildVoiceMessage(message, topic.getTopicId(), isAlias), event.getMessage().getMessageId());
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the first item with a matching id, compared case-insensitively, in the background,
	 * then deletes the stored message and redraws the rows on the UI thread.
	 */
	public void onEventMainThread(final Event.DeleteMessageEvent event) {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (ChatItem item : messages) {
					if (event.getMessage().getMessageId().equalsIgnoreCase(item.getMessage().getMessageId())) {
						messages.remove(item);
						// Leaving the for-each right after the removal avoids the
						// ConcurrentModificationException that continuing the iteration would
						// throw.
						break;
					}
				}
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				conversationManager.deleteMessage(event.getMessage().getMessageId());
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Uses the same position-to-color mapping and stored names as the color event handler.
	 */
	private void applyTextColor(int position) {
		switch (position) {
			case 0:
				textColor = ChatColors.parseColor(ChatColors.BLACK);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
				preferences.setTextColor("black");
				break;
			case 1:
				textColor = ChatColors.parseColor(ChatColors.DARK_BLUE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
				preferences.setTextColor("blue");
				break;
			case 2:
				textColor = ChatColors.parseColor(ChatColors.GREEN);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
				preferences.setTextColor("green");
				break;
			case 3:
				textColor = ChatColors.parseColor(ChatColors.RED);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
				preferences.setTextColor("red");
				break;
			case 4:
				textColor = ChatColors.parseColor(ChatColors.ORANGE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
				preferences.setTextColor("yellow");
				break;
			case 5:
				textColor = ChatColors.parseColor(ChatColors.PURPLE);
				textColorIcon.setImageBitmap(AppUtils.drawableToBitmap(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
				preferences.setTextColor("purple");
				break;
			default:
				break;
		}
		inputField.setTextColor(textColor);
	}

	/**
	 * Uses the same name-to-color mapping as the block at the end of createContentView.
	 */
	private void applyStoredTextColor() {
		String localColor = preferences.getTextColor();
		if (localColor.equalsIgnoreCase("black")) {
			textColor = ChatColors.parseColor(ChatColors.BLACK);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_black.png");
		} else if (localColor.equalsIgnoreCase("blue")) {
			textColor = ChatColors.parseColor(ChatColors.DARK_BLUE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_blue.png");
		} else if (localColor.equalsIgnoreCase("green")) {
			textColor = ChatColors.parseColor(ChatColors.GREEN);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_green.png");
		} else if (localColor.equalsIgnoreCase("red")) {
			textColor = ChatColors.parseColor(ChatColors.RED);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_red.png");
		} else if (localColor.equalsIgnoreCase("yellow")) {
			textColor = ChatColors.parseColor(ChatColors.ORANGE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_yellow.png");
		} else if (localColor.equalsIgnoreCase("purple")) {
			textColor = ChatColors.parseColor(ChatColors.PURPLE);
			ViewUtils.setImage(textColorIcon, daoManager, "com_torderio_ic_chat_text_purple.png");
		}
	}

	/**
	 * The message shows at once with status 1 and its url set to the local recording file. The
	 * file is then uploaded in the background, and handleVoiceUploadResponse on the UI thread
	 * either broadcasts it with the server url or marks it failed.
	 */
	private void sendVoiceMessage() {
		final VoiceMessage voiceMessage = new VoiceMessage();
		setSenderInfo(voiceMessage);
		voiceMessage.setType("voice");
		voiceMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
		voiceMessage.setLength(voiceLength);
		voiceMessage.setUrl(recordPath);
		voiceMessage.setMessageId(MessageJson.newObjectId());
		voiceMessage.setStatus(1);
		boolean showNick;
		if (isFromOtherSender()) {
			lastSenderId = preferences.getUserId();
			DividerItem divider = new DividerItem(context);
			messages.add(divider);
			showNick = true;
		} else {
			showNick = false;
		}
		VoiceItem item = new VoiceItem(activity, voiceMessage, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
		addMessage(item, true);
		createVoiceTask().continueWith(new Continuation<String, Object>() {
			@Override
			public Object then(Task<String> task) throws Exception {
				handleVoiceUploadResponse(task.getResult(), voiceMessage);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Does nothing while a recorder exists. It configures microphone input at 16 kHz in a 3GPP
	 * container with AAC, in the order MediaRecorder requires: source, format, encoder, file,
	 * prepare, start. If prepare or start fails, it releases the recorder and leaves it null. The
	 * wake lock is taken only after start succeeds.
	 */
	@SuppressLint("Wakelock")
	private void startRecording() {
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioSamplingRate(16000);

			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

			// Each recording gets a new random file, so an earlier file still waiting for upload
			// is not overwritten.
			recordPath = buildRecordingPath(context.getApplicationInfo().dataDir);

			recorder.setOutputFile(recordPath);
			recorder.setOnErrorListener(recorderErrorListener);
			try {
				recorder.prepare();
			} catch (IOException e) {
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}

			try {
				recorder.start();
			} catch (final RuntimeException e) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
				recorder.reset();
				recorder.release();
				recorder = null;
				return;
			}
			wakeLock.acquire();
		}
	}

	/**
	 * Logs the error codes and stops, which releases the recorder and the wake lock.
	 */
	private MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public final void onError(MediaRecorder mr, int what, int extra) {
			Logger.debug(context, "Error: " + what + ", " + extra);
			stopRecording();
		}
	};

	/**
	 * MediaRecorder.stop throws a RuntimeException when no audio was captured; that is caught so
	 * release still runs. Nulling the recorder lets startRecording build a new one, and the isHeld
	 * check makes repeated calls do nothing.
	 */
	private void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException r) {
			}
			recorder.release();
			recorder = null;
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Fills the recording directory format with the given string (the app's data directory at the
	 * call site) and appends a random id with a .3gp extension.
	 */
	private static String buildRecordingPath(String pkg) {
		File file = new File(String.format(PathConstants.RECORDING_DIR_FORMAT, pkg));
		String path = file.getAbsolutePath();
		return path + File.separator + AppUtils.randomId() + ".3gp";
	}

	/**
	 * An empty or null response, or a server error, sets status 2 on the message and in the
	 * database; a server error also toasts its message and info. Success stores the returned url
	 * and attachment id, then broadcasts. A malformed body is only logged, and the message keeps
	 * status 1.
	 */
	void handleVoiceUploadResponse(String json, VoiceMessage voiceMessage) {
		if (json == null || TextUtils.isEmpty(json)) {
			voiceMessage.setStatus(2);
			conversationManager.updateMessage(voiceMessage.getMessageId(), 2);
			adapter.notifyDataSetChanged();
			return;
		}
		try {
			JSONObject response = new JSONObject(json);
			boolean result = response.getBoolean("status");
			int code = response.getInt("errorCode");
			if (result && code == 0) {
				JSONObject data = response.getJSONObject("data");
				voiceMessage.setUrl(data.getString("url"));
				voiceMessage.setAttachmentId(data.getString("attachmentId"));
				conversationManager.updateVoiceMessage(voiceMessage);
				boolean isAlias = currentAliasId != null;
				broadcastMessage(topic.getPathPub(), MessageJson.buildVoiceMessage(voiceMessage, topic.getTopicId(), isAlias), voiceMessage.getMessageId());
			} else {
				voiceMessage.setStatus(2);
				conversationManager.updateMessage(voiceMessage.getMessageId(), 2);
				adapter.notifyDataSetChanged();
				Toast.makeText(context, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Task<String> createVoiceTask() {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// recordPath and topic are read when the background task runs, not when it is
				// created.
				return FileUploader.uploadAttachment(recordPath, "voice", preferences.getAccessToken(), topic.getTopicId());
			}
		});
	}

	private void loadImageFromId(long imageId) {
		Uri imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		ContentResolver resolver = activity.getContentResolver();
		loadImageTask(resolver, imageUri);
	}

	/**
	 * Decode-and-upload chain: read bounds in the background; create and show the message on the
	 * UI thread; decode the full bitmap in the background; attach the bitmap and local path on the
	 * UI thread; upload in the background; handle the response on the UI thread. The Capture
	 * carries the message between steps.
	 */
	private Task<Void> loadImageTask(final ContentResolver resolver, final Uri imageUri) {
		final bolts.Capture<ImageMessage> imageCapture = new bolts.Capture<ImageMessage>();
		return decodeBoundsTask(resolver, imageUri)
				.continueWith(new Continuation<BitmapFactory.Options, Void>() {
					@Override
					public Void then(Task<BitmapFactory.Options> task) throws Exception {
						// The message is created from the bounds alone, so its bubble appears
						// before the full decode finishes.
						imageCapture.set(createImageMessage(task.getResult()));
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR)
				.continueWithTask(new Continuation<Void, Task<Bitmap>>() {
					@Override
					public Task<Bitmap> then(Task<Void> task) throws Exception {
						return decodeBitmapTask(resolver, imageUri);
					}
				})
				.continueWith(new Continuation<Bitmap, Void>() {
					@Override
					public Void then(Task<Bitmap> task) throws Exception {
						ImageMessage imageMessage = imageCapture.get();
						imageMessage.setLocalBitmap(task.getResult());
						imageMessage.setLocalPath(AppUtils.getFileNameFromUri(context, imageUri));
						adapter.notifyDataSetChanged();
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR)
				.continueWithTask(new Continuation<Void, Task<String>>() {
					@Override
					public Task<String> then(Task<Void> task) throws Exception {
						// Uploads the file named from the URI, which decodeImage has just written
						// the rotated and scaled JPG to.
						return uploadToServer(AppUtils.getFileNameFromUri(context, imageUri), "image", preferences.getAccessToken(), topic.getTopicId());
					}
				})
				.continueWith(new Continuation<String, Void>() {
					@Override
					public Void then(Task<String> task) throws Exception {
						handleImageUploadResponse(task.getResult(), imageCapture.get());
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Runs on the UI thread because it changes the messages list. Its size is the scaled size:
	 * 4000x3000 bounds with an inSampleSize of 4 give 1000x750.
	 */
	ImageMessage createImageMessage(BitmapFactory.Options options) {
		ImageMessage imageMessage = new ImageMessage();
		setSenderInfo(imageMessage);
		imageMessage.setType("image");
		imageMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
		int inSampleSize = AppUtils.calculateInSampleSize(options);
		imageMessage.setWidth(options.outWidth / inSampleSize);
		imageMessage.setHeight(options.outHeight / inSampleSize);
		imageMessage.setMessageId(MessageJson.newObjectId());
		imageMessage.setStatus(1);
		boolean showNick;
		if (isFromOtherSender()) {
			lastSenderId = preferences.getUserId();
			DividerItem divider = new DividerItem(context);
			messages.add(divider);
			showNick = true;
		} else {
			showNick = false;
		}
		ImageItem item = new ImageItem(activity, imageMessage, ChatColors.parseColor(ChatColors.BLUE), showNick, true);
		addMessage(item, true);
		return imageMessage;
	}

	private Task<BitmapFactory.Options> decodeBoundsTask(final ContentResolver resolver, final Uri imageUri) {
		return Task.callInBackground(new Callable<BitmapFactory.Options>() {
			@Override
			public BitmapFactory.Options call() throws Exception {
				return readImageBounds(resolver, imageUri);
			}
		});
	}

	Task<Bitmap> decodeBitmapTask(final ContentResolver resolver, final Uri imageUri) {
		return Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return decodeImage(resolver, imageUri);
			}
		});
	}

	/**
	 * Returns the raw response body; the handlers treat null or empty as a failed upload.
	 */
	Task<String> uploadToServer(final String filePath, final String type, final String token, final String topicId) {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return FileUploader.uploadAttachment(filePath, type, token, topicId);
			}
		});
	}

	/**
	 * On success the local bitmap and path are cleared, and the server's attachment id, thumb, url
	 * and dimensions replace the local values; the record is then updated and broadcast. An empty
	 * response or a server error marks the message with status 2.
	 */
	void handleImageUploadResponse(String json, ImageMessage imageMessage) {
		if (json == null || TextUtils.isEmpty(json)) {
			imageMessage.setStatus(2);
			conversationManager.updateMessage(imageMessage.getMessageId(), 2);
			adapter.notifyDataSetChanged();
			return;
		}
		try {
			JSONObject response = new JSONObject(json);
			boolean result = response.getBoolean("status");
			int code = response.getInt("errorCode");
			if (result && code == 0) {
				JSONObject data = response.getJSONObject("data");
				imageMessage.setLocalBitmap(null);
				imageMessage.setLocalPath("");
				imageMessage.setAttachmentId(data.getString("attachmentId"));
				imageMessage.setThumb(data.getString("thumb"));
				imageMessage.setUrl(data.getString("url"));
				imageMessage.setWidth(data.getInt("width"));
				imageMessage.setHeight(data.getInt("height"));
				imageMessage.setStatus(1);
				conversationManager.updateImageMessage(imageMessage);
				boolean isAlias = currentAliasId != null;
				broadcastMessage(topic.getPathPub(), MessageJson.buildImageMessage(imageMessage, topic.getTopicId(), isAlias), imageMessage.getMessageId());
			} else {
				imageMessage.setStatus(2);
				conversationManager.updateMessage(imageMessage.getMessageId(), 2);
				adapter.notifyDataSetChanged();
				Toast.makeText(context, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same completion steps as a successful upload, for a message whose server data is already
	 * set.
	 */
	private void sendImageMessage(ImageMessage imageMessage) {
		imageMessage.setLocalBitmap(null);
		imageMessage.setLocalPath("");
		imageMessage.setStatus(1);
		conversationManager.updateImageMessage(imageMessage);
		boolean isAlias = currentAliasId != null;
		broadcastMessage(topic.getPathPub(), MessageJson.buildImageMessage(imageMessage, topic.getTopicId(), isAlias), imageMessage.getMessageId());
	}

	/**
	 * inJustDecodeBounds fills outWidth and outHeight without allocating pixels. Returns null when
	 * the stream cannot be opened, and the finally block closes the stream after decoding.
	 */
	static BitmapFactory.Options readImageBounds(ContentResolver resolver, Uri imageUri) {
		BitmapFactory.Options options = null;
		try {
			InputStream inputStream = resolver.openInputStream(imageUri);
			try {
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, options);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return options;
	}

	/**
	 * Decodes in two passes: bounds first, then the bitmap with the computed sample size. The
	 * stream is reopened because the first pass used it up. The result is rotated for the URI and
	 * saved as JPG under the URI's file name. Returns null on IOException.
	 */
	final Bitmap decodeImage(ContentResolver resolver, Uri imageUri) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = resolver.openInputStream(imageUri);
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(inputStream, null, options);
				// The first stream is closed here, and the finally block closes the reopened one.
				inputStream.close();
				inputStream = resolver.openInputStream(imageUri);
				// calculate desired sample size
				options.inSampleSize = AppUtils.calculateInSampleSize(options);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);
				bitmap = AppUtils.rotateBitmapFromUri(context, bitmap, imageUri);
				AppUtils.saveBitmapAsJpg(context.getPackageName(), bitmap, AppUtils.getFileNameFromUri(context, imageUri));
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Queues the same overlay removals as the start of onClick; the caller must commit the
	 * transaction.
	 */
	private void hideOverlays(FragmentTransaction transaction) {
		Fragment stickerPanel = getFragmentManager().findFragmentByTag("sticker");
		if (stickerPanel != null) {
			transaction.remove(stickerPanel);
		}
		Fragment photoPickerFragment = getFragmentManager().findFragmentByTag("photoPickerFragment");
		if (photoPickerFragment != null) {
			transaction.remove(photoPickerFragment);
		}
		Fragment cameraFragment = getFragmentManager().findFragmentByTag("camera");
		if (cameraFragment != null) {
			transaction.remove(cameraFragment);
		}
	}
}
