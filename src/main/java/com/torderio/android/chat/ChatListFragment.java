/*
 * Shows a dialog that lists recent chat topics, loads them page by page from the API using a
 * cursor, and keeps the list up to date from broadcast messages. createContentView builds the
 * layout in code. onActivityCreated creates the topic list and its adapter and requests the first
 * page, and onRefresh asks for further pages with the stored cursor. onResume registers a
 * broadcast receiver once; it parses message payloads and passes them to handleMqttMessage, which
 * updates, reorders or removes topics, or fetches an unknown topic through TopicInfoListener. The
 * topics list is shared with the adapter and the topic listeners, and every change to it is
 * followed by notifyDataSetChanged.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.adapters.TopicListAdapter;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.picker.DialogHelper;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.listener.EndlessScrollListener;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.ViewUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends TordeRioBaseDialog implements View.OnClickListener,
    AdapterView.OnItemClickListener, EndlessScrollListener.OnLoadMoreListener {

  private static final String TAG = ChatListFragment.class.getSimpleName();
  private static final String backgroundColor = "#f4f4f6";
  private static final String dividerColor = "#e8eaf1";

  private ImageView closeButton;
  private ImageView composeButton;
  private ProgressBar progressBar;
  private ListView listView;

  /**
   * Package-private so TopicInfoListener can add to the same list and refresh the adapter that
   * displays it.
   */
  TopicListAdapter adapter;
  ArrayList<TopicEntity> topics;
  private ApiClient apiClient;
  private MainBroadcastReceiver receiver;
  /**
   * Guards against registering a second receiver on later onResume calls; cleared again in
   * onDestroy.
   */
  private boolean receiverRegistered;
  /**
   * Empty for the first request, then replaced by the server's cursor after each successful page,
   * so the next onRefresh continues from there.
   */
  private String cursor;

  /** Trả về {@link ChatListFragment} instance */
  public static ChatListFragment newInstance() {
    return new ChatListFragment();
  }

  @Override
  protected final View createContentView() {
    // Both buttons are 48x36 dp, converted to pixels for this device's density.
    final int btnWidth = DeviceUtils.dpToPx(context, 48);
    final int btnHeight = DeviceUtils.dpToPx(context, 36);

    final int margin8dp = DeviceUtils.dpToPx(context, 8);

    RelativeLayout contentView = new RelativeLayout(context);
    contentView.setBackgroundColor(Color.parseColor(backgroundColor));
    contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    closeButton = new ImageView(context);
    // An id is required because the divider is positioned BELOW closeButton.getId().
    ViewUtils.assignId(closeButton);
    ViewUtils.setAssetImage(closeButton, daoManager, "btn_menu_close.png");
    RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
    closeButtonLayout.setMargins(margin8dp, margin8dp, 0, 0);
    closeButton.setLayoutParams(closeButtonLayout);
    closeButton.setClickable(true);
    closeButton.setOnClickListener(this);

    composeButton = new ImageView(context);
    ViewUtils.assignId(composeButton);
    ViewUtils.setAssetImage(composeButton, daoManager, "btn_menu_write.png");
    RelativeLayout.LayoutParams composeButtonLayout =
        new RelativeLayout.LayoutParams(btnWidth, btnHeight);

    composeButtonLayout.setMargins(0, margin8dp, margin8dp, 0);
    // Only the compose button gets a rule, so the close button stays at the top-left and the
    // compose button sits at the top-right with the same top margin.
    composeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    composeButton.setLayoutParams(composeButtonLayout);
    composeButton.setClickable(true);
    composeButton.setOnClickListener(ChatListFragment.this);

    View divider = new View(context);
    ViewUtils.assignId(divider);
    divider.setBackgroundColor(Color.parseColor(dividerColor));
    RelativeLayout.LayoutParams dividerLayout =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            DeviceUtils.dpToPx(context, 1));

    dividerLayout.setMargins(0, margin8dp, 0, 0);
    dividerLayout.addRule(RelativeLayout.BELOW, closeButton.getId());
    divider.setLayoutParams(dividerLayout);

    RelativeLayout listLayout = new RelativeLayout(context);
    listLayout.setBackgroundColor(Color.WHITE);
    RelativeLayout.LayoutParams listLayoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

    // The list area fills everything below the divider.
    listLayoutParams.addRule(RelativeLayout.BELOW, divider.getId());
    listLayout.setLayoutParams(listLayoutParams);
    
    // The spinner stays visible until the first response or error hides it.
    progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    progressBar.setIndeterminate(true);
    RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(
        DeviceUtils.dpToPx(context, 24), DeviceUtils.dpToPx(context, 24));
    progressLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
    progressBar.setLayoutParams(progressLayout);
    progressBar.setVisibility(View.VISIBLE);

    listView = new ListView(context);
    ViewUtils.assignId(listView);
    listView.setDivider(null);
    listView.setCacheColorHint(0);
    // Hidden until the first successful response, so only the spinner shows while loading.
    listView.setVisibility(View.INVISIBLE);
    listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    listView.setOnItemClickListener(this);
    // The scroll listener is given this fragment as its OnLoadMoreListener, which leads to further
    // pages being requested.
    listView.setOnScrollListener(new EndlessScrollListener(this));

    // The spinner is added first, so the list is drawn above it in the same RelativeLayout.
    listLayout.addView(progressBar);
    listLayout.addView(listView);
    contentView.addView(closeButton);
    contentView.addView(composeButton);
    contentView.addView(divider);
    contentView.addView(listLayout);

    return contentView;
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Preferences are loaded before the display name and user id are read later.
    userPrefs.load();

    cursor = "";
    // The adapter is given this same list instance, so later adds, removes and sorts show up after
    // notifyDataSetChanged without a new adapter.
    topics = new ArrayList<TopicEntity>();
    adapter = new TopicListAdapter(context, topics);
    listView.setAdapter(adapter);

    // set chat head image
    ViewUtils.setAssetImage(avatarImage, daoManager, "head_chat.png");
    // Kept in a field because onRefresh and handleMqttMessage reuse it.
    apiClient = ApiClient.getInstance().init(context);
    apiClient.getChatRecents(TAG, cursor, recentChatListener(), recentChatErrorListener());

    clanManager.trackScreen("chat");
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Sends message type 33 with no argument on every resume, before the receiver is checked or
    // registered.
    broadcastMessage(33, null);

    if (!receiverRegistered) {
      Log.d(TAG, "Register receiver");
      receiver = new MainBroadcastReceiver() {

        @Override
        public final void handleCallback(Context context, Intent intent) {
          // Intents without extras carry no msgtype and are ignored.
          Bundle bundle = intent.getExtras();
          if (bundle == null) {
            return;
          }
          switch (bundle.getInt("msgtype")) {
            case 10:
              Log.d(TAG, "MQTT connected");
              break;

            case 13:
              Log.d(TAG, "MQTT message received " + bundle.getString("arg1")
                  + "," + bundle.getString("arg2"));
              // arg2 holds a JSON payload; only payloads whose type is MESSAGE have their data
              // object passed on, and malformed JSON is only logged.
              String payload = bundle.getString("arg2");
              try {
                JSONObject json = new JSONObject(payload);
                if (TextUtils.equals(json.getString("type"), "MESSAGE")) {
                  JSONObject data = json.getJSONObject("data");
                  handleMqttMessage(data);
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              break;

            case 14:
              Log.d(TAG, "MQTT message sent " + bundle.getString("arg1")
                  + "," + bundle.getString("arg2"));
              break;

            case 16:
              // broadcastMessage uses the same action and package this receiver listens for, so a
              // 16 answered with 25 can return here and then be answered with 24.
              broadcastMessage(25, "ping");
              break;

            case 25:
              broadcastMessage(24, "keepAlive");
              break;

            case 28:
              Log.d(TAG, "SERVICE_READY");
              break;

            default:
              // do nothing, ignore messages not recognized
              break;
          }
        }
      };
      // Registered on the context rather than the view, with a broadcaster permission, so it
      // outlives view changes and must be unregistered in onDestroy.
      context.registerReceiver(receiver, new IntentFilter("com.ralbetec.torderio.MESSAGE"),
          AppConstants.BROADCAST_PERMISSION, null);
      receiverRegistered = true;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Closing the list posts a finish event on the default EventBus, so whoever handles it can end
    // the hosting screen.
    EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Unregistering a receiver that is not registered throws IllegalArgumentException, hence the
    // flag check.
    if (receiverRegistered) {
      context.unregisterReceiver(receiver);
      receiverRegistered = false;
    }
  }

  @Override
  public void onClick(View view) {
    if (view == closeButton) {
      // close dialog
      dismiss();

    } else if (view == composeButton) {
      // compose new chat
      clanManager.trackEvent("compose_chat");

      // Any earlier COMPOSE dialog is removed, this list is hidden, and the transaction goes on
      // the back stack so going back shows the list again; show commits the transaction.
      FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
      Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("COMPOSE");
      if (prev != null) {
        transaction.remove(prev);
      }
      transaction.addToBackStack("COMPOSE");
      transaction.hide(ChatListFragment.this);
      ChatTabFragment newFragment = new ChatTabFragment();
      newFragment.show(transaction, "COMPOSE");
    }
  }

  /**
   * Start chat conversation
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position maps straight into topics because the adapter displays that same list with no
    // header rows.
    String openTopicId = topics.get(position).getTopicId();

    Bundle bundle = new Bundle();
    bundle.putString("topicId", openTopicId);

    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");

    if (prev != null) {
      transaction.remove(prev);
    }

    transaction.addToBackStack("CONVERSATION");
    transaction.hide(ChatListFragment.this);

    // The conversation dialog receives the topic id through its arguments bundle.
    ConversationFragment openTopicDialog = ConversationFragment.newInstance(bundle);

    openTopicDialog.show(transaction, "CONVERSATION");
  }

  @Override
  public final void onRefresh() {
    // Requests the next page using whatever cursor the last successful response left.
    apiClient.getChatRecents(TAG, cursor, recentChatListener(), recentChatErrorListener());
  }

  private Response.Listener<JSONObject> recentChatListener() {
    return new Response.Listener<JSONObject>() {

      @Override
      public final void onResponse(JSONObject result) {
        Logger.logDebug(context, "get recent chat request success");
        Logger.log(result.toString());

        // The spinner is hidden and the list shown for any reply, even one whose status reports
        // failure.
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        try {
          int errorCode = result.getInt("errorCode");
          boolean status = result.getBoolean("status");
          // Only status true with errorCode 0 counts as success; otherwise the list and cursor are
          // left unchanged.
          if (status && errorCode == 0) {
            JSONObject data = result.getJSONObject("data");
            // If cursor is missing, JSONException skips the rest, so no topics from this reply are
            // added.
            cursor = data.getString("cursor");

            // New entities are appended to the end, so each page follows the ones already loaded.
            List<TopicEntity> list = JsonParser.parseTopics(result);
            for (TopicEntity entity : list) {
              topics.add(entity);
            }

            // The empty view is used only when the whole list is still empty after this page; the
            // localized text is formatted with the user's display name.
            if (topics.isEmpty()) {
              String msg = daoManager.getStringByKey("recent_chat_empty", userId);
              showEmptyView(listView, String.format(msg, userPrefs.getDisplayName()));
            } else {
              adapter.notifyDataSetChanged();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
  }

  private Response.ErrorListener recentChatErrorListener() {
    return new Response.ErrorListener() {

      @Override
      public final void onErrorResponse(VolleyError error) {
        // On a network error the spinner goes away and the request_error text is shown in place of
        // the list.
        Logger.logDebug(context, "get recent chat request error");
        error.printStackTrace();
        progressBar.setVisibility(View.GONE);

        String msg = daoManager.getStringByKey("request_error", userId);
        showEmptyView(listView, msg);
      }
    };
  }

  /**
   * The message preview is passed along so the listener can attach it to the topic it fetches.
   */
  private Response.Listener<JSONObject> topicInfoListener(String message) {
    return new TopicInfoListener(this, message);
  }

  private Response.ErrorListener topicInfoErrorListener() {
    return new TopicInfoErrorListener(this);
  }

  /**
   * setPackage limits delivery to this app; the receiver reads msgtype and arg1 from this same
   * bundle layout, and arg2 and arg3 are always null here.
   */
  void broadcastMessage(int msgType, String string) {
    Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
    intent.setPackage(context.getPackageName());
    Bundle bundle = new Bundle();
    bundle.putInt("msgtype", msgType);
    bundle.putString("arg1", string);
    bundle.putString("arg2", null);
    bundle.putString("arg3", null);
    intent.putExtras(bundle);
    context.sendBroadcast(intent);
  }

  /**
   * Receives the data object of a MESSAGE payload. For a kick_user naming the current user on a
   * listed topic, the topic is removed, its pathSub is broadcast as type 22, and a notice is
   * shown. For add_user and read nothing happens. Any other type updates the listed topic's
   * preview, unread flag and time and re-sorts the list; an unlisted topic is fetched and added by
   * TopicInfoListener.
   */
  void handleMqttMessage(JSONObject json) {
    try {
      String type = json.getString("type");
      String topicId = json.getString("topicId");
      int size = topics.size();
      TopicEntity entity = null;
      // Linear search by topic id; entity stays null when the topic is not in the list.
      for (int i = 0; i < size; i++) {
        TopicEntity temp = topics.get(i);
        if (TextUtils.equals(temp.getTopicId(), topicId)) {
          entity = temp;
          break;
        }
      }

      if (TextUtils.equals(type, "kick_user")) {
        String userId = json.getString("userId");
        String currentId = userPrefs.getUserId();
        // A kick of another member, or of a topic not in the list, changes nothing.
        if (TextUtils.equals(userId, currentId) && entity != null) {
          topics.remove(entity);
          broadcastMessage(22, entity.getPathSub());
          adapter.notifyDataSetChanged();
          DialogHelper.showMessage(context, String.format("kicked from %s", entity.getName()));
        }
      } else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user")
          || TextUtils.equals(type, "read")) {
        // do nothing
      } else {
        String lastMesg = getMessagePreview(json);
        // Every other type must carry a from object; if it is missing, JSONException leaves the
        // list untouched.
        JSONObject from = json.getJSONObject("from");
        if (entity != null) {
          String fromId = from.getString("userId");
          if (fromId != null) {
            // Ids are compared case-insensitively; the user's own messages never mark a topic
            // unread.
            if (fromId.equalsIgnoreCase(userPrefs.getUserId())) {
              // tư mình gửi thì ko set unread
              entity.setUnread(false);
            } else {
              entity.setUnread(true);
            }
          }

          // The time is the device's current clock, not the message's own time.
          entity.setTime(AppUtils.formatIsoDate(System.currentTimeMillis()));
          entity.setLastMessage(lastMesg);
          // Sorting newest first moves the updated topic to the top, e.g. a new message on the
          // fifth topic makes it first.
          Collections.sort(topics, new TopicTimeComparator());
          adapter.notifyDataSetChanged();
        } else {
          apiClient.getChat(TAG, topicId, new TopicInfoListener(this, lastMesg),
              new TopicInfoErrorListener(this));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the first topic with a matching id, or null when none matches.
   */
  private TopicEntity findTopic(String topicId) {
    int size = topics.size();
    for (int i = 0; i < size; i++) {
      TopicEntity temp = topics.get(i);
      if (TextUtils.equals(temp.getTopicId(), topicId)) {
        return temp;
      }
    }
    return null;
  }

  /**
   * Text messages use their text as is; image, voice and sticky types use a localized template
   * filled with the sender's fullname; any other type, add_user included, yields an empty string,
   * as does a missing field.
   */
  private String getMessagePreview(JSONObject result) {
    String lastMesg = "";
    try {
      String type = result.getString("type");

      if (TextUtils.equals(type, "text")) {
        lastMesg = result.getString("text");
      } else if (TextUtils.equals(type, "image")) {
        String senderName = result.getJSONObject("from").getString("fullname");
        lastMesg = String.format(daoManager.getStringByKey("chat_send_image", userId), senderName);
      } else if (TextUtils.equals(type, "voice")) {
        String senderName = result.getJSONObject("from").getString("fullname");
        lastMesg = String.format(daoManager.getStringByKey("chat_send_voice", userId), senderName);
      } else if (TextUtils.equals(type, "sticky")) {
        String senderName = result.getJSONObject("from").getString("fullname");
        lastMesg = String.format(daoManager.getStringByKey("chat_send_sticker", userId), senderName);
      } else if (TextUtils.equals(type, "add_user")) {

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return lastMesg;
  }

  /**
   * Builds a centered grey TextView and registers it as the ListView's empty view, so the ListView
   * shows it only while the adapter has no items.
   */
  private void showEmptyView(ListView listview, String msg) {
    TextView textView = new TextView(context);
    textView.setText(msg);
    textView.setTextColor(Color.parseColor("#8e8e93"));
    textView.setGravity(Gravity.CENTER);

    // A previous empty view is removed first, so repeated calls do not stack several messages in
    // the parent.
    if (listview.getEmptyView() != null) {
      ((ViewGroup) listview.getParent()).removeView(listview.getEmptyView());
    }

    ((ViewGroup) listview.getParent()).addView(textView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    listview.setEmptyView(textView);
  }

  /**
   * Compares time strings with rhs first, so larger strings sort to the top of the list.
   */
  private final class TopicTimeComparator implements Comparator<TopicEntity> {

    @Override
    public final int compare(TopicEntity lhs, TopicEntity rhs) {
      return rhs.getTime().compareTo(lhs.getTime());
    }
  }
}
