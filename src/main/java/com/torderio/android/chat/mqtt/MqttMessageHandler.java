/*
 * Turns JSON payloads that arrive over MQTT into stored chat messages and, for messages from other
 * users, into notifications. handleMessage reads the envelope. If the topic is not stored locally,
 * it fetches the topic through the API client and saves the message in the response callback;
 * otherwise it saves against a copy of the stored topic. saveMessage builds a MessageEntity for
 * each data type, broadcasts subscribe or unsubscribe when the current user is added or kicked,
 * and inserts the entity unless its message id is already stored. Notification lines are recorded
 * in the notification tables, then shown after a background chain loads the topic image and the
 * topic's stored lines. init must be called on the singleton before handleMessage, because every
 * collaborator field is set there.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.Notification;
import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.api.ApiClient;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.AppConstants;
import com.torderio.android.core.util.FileUtils;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MqttMessageHandler {
    /**
     * Also passed as the request tag for the topic fetch in handleMessage.
     */
    static final String TAG = MqttMessageHandler.class.getSimpleName();
    Context context;
    private MessageEntityDao messageEntityDao;
    private ApiClient requestManager;
    private AppSettings accountManager;
    ConversationManager conversationManager;
    DaoManager daoManager;
    NotificationHelper notifier;
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    private static volatile MqttMessageHandler instance;

    /**
     * Returns the shared instance with null collaborators until init has run on it.
     */
    public static MqttMessageHandler getInstance() {
        if (instance == null) {
            synchronized (MqttMessageHandler.class) {
                if (instance == null) {
                    instance = new MqttMessageHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Calling init again replaces every collaborator on the shared instance. It returns this so
     * that it can be chained after getInstance.
     */
    public final MqttMessageHandler init(Context context, AppSettings appSettings) {
        this.context = context;
        this.accountManager = appSettings;
        this.requestManager = ApiClient.getInstance().init(this.context);
        this.conversationManager = ConversationManager.getInstance(this.context);
        this.daoManager = DaoManager.getInstance(this.context);
        this.messageEntityDao = this.daoManager.getMessageEntityDao();
        this.notifier = new NotificationHelper(this.context);
        return this;
    }

    /**
     * Only envelopes whose "type" is "MESSAGE" (any case) are processed; other types are ignored.
     * Malformed JSON or a missing "type", "data" or "topicId" throws JSONException, which is
     * printed, and the payload is dropped.
     */
    public final void handleMessage(String payload) {
        try {
            JSONObject jsonObject = new JSONObject(payload);
            String messageType = jsonObject.getString("type");
            JSONObject data = jsonObject.getJSONObject("data");
            if (messageType.equalsIgnoreCase("MESSAGE")) {
                String topicId = data.getString("topicId");

                // For an unknown topic the save happens later in the Volley callback. If that
                // request fails, the error listener only prints it and this message is not saved.
                if (!conversationManager.checkTopicExists(topicId)) {
                    requestManager.getChat(TAG,topicId, createResponseListener(data), createErrorListener());
                } else {
                    TopicEntity topicEntity = conversationManager.getTopicEntityById(topicId);
                    // If the lookup returns null even though the topic was reported to exist,
                    // nothing is saved.
                    if (topicEntity != null) {

                        // Only the topic id, name, image, type and pathSub are copied. saveMessage
                        // looks the stored topic up again by this id.
                        TopicEntity topicCopy = new TopicEntity();
                        topicCopy.setTopicId(topicEntity.getTopicId());
                        topicCopy.setName(topicEntity.getName());
                        topicCopy.setImage(topicEntity.getImage());
                        topicCopy.setType(topicEntity.getType());
                        topicCopy.setPathSub(topicEntity.getPathSub());

                        saveMessage(data, topicCopy);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener captures the message data so that it can be saved once the topic arrives.
     */
    private Response.Listener<JSONObject> createResponseListener(final JSONObject data) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");

                    // The topic is added to the database before saveMessage runs, because
                    // saveMessage looks it up again by id and skips the message when it is not
                    // found.
                    if (status && errorCode == 0) { //status OK
                        TopicEntity topicEntity = JsonParser.parseTopic(jsonObject);
                        conversationManager.addTopicToDB(topicEntity);

                        saveMessage(data, topicEntity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Prints the Volley error and does nothing else.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Handles the data types text, image, sticky, voice, add_user and kick_user. For any other
     * type the message id stays null, so nothing is inserted. A missing required key throws
     * JSONException partway through, and the message is not stored.
     */
    private void saveMessage(JSONObject data, TopicEntity currentChatWith) {
        try {
            if (data != null) {
                MessageEntity currentMessage = new MessageEntity();
                String messageType = data.getString("type");
                TopicEntity topic = conversationManager.getTopicEntityById(currentChatWith.getTopicId());
                // A result of 0 means the topic has no notification row yet; showNotification
                // creates one in that case.
                long notiId = daoManager.getNotificationId(currentChatWith.getTopicId());

                if (topic != null) {

                    JSONObject from = data.getJSONObject("from");
                    // Stays empty when "from" has no userId, and an empty sender id suppresses the
                    // notification in every branch.
                    String fromUserId = "";
                    if (from.has("aliasId")) {
                        currentMessage.setFromAliasId(from.getString("aliasId"));
                    }
                    if (from.has("userId")) {
                        fromUserId = from.getString("userId");
                        currentMessage.setFromUserId(fromUserId);
                    }

                    // For text, showNotification receives the bare text as its one-to-one string
                    // and "name: text" as its group string. For example, "Ann" sending "hi"
                    // produces "hi" in a direct chat and "Ann: hi" in a group or clan.
                    if (TextUtils.equals(messageType, "text")) {
                        String fromUserName = from.getString("fullname");
                        String textMessage = data.getString("text");
                        String notificationMessage = fromUserName + ": " + textMessage;

                        currentMessage.setMessageId(data.getString("messageId"));
                        currentMessage.setType("text");
                        currentMessage.setText(textMessage);
                        // textColor is optional and defaults to "000000".
                        if (data.has("textColor")) {
                            currentMessage.setTextColor(data.getString("textColor"));
                        } else {
                            currentMessage.setTextColor("000000");
                        }
                        currentMessage.setFromUserId(fromUserId);
                        currentMessage.setFromUserName(fromUserName);
                        currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                        currentMessage.setStatus(0);
                        // The entity stores the topic row's local id from getId(), not the topicId
                        // string.
                        currentMessage.setTopicId(topic.getId());

                        // The message is stored either way; only senders other than the current
                        // user (compared ignoring case) trigger a notification.
                        if (!TextUtils.isEmpty(fromUserId)) {
                            if (!fromUserId.equalsIgnoreCase(accountManager.getUserId()))
                                showNotification(notiId, topic, fromUserId, textMessage, notificationMessage);
                        }
                    } else if (TextUtils.equals(messageType, "image")) {
                        // Both strings are the same here, so group and direct chats show the same
                        // line. Required keys are fullname, messageId, attachmentId, height, url
                        // and width, while thumb is optional.
                        String fromUserName = from.getString("fullname");
                        String notificationMessage = String.format("%s sent an image", fromUserName);
                        String notificationMessageGroup = String.format("%s sent an image", fromUserName);

                        currentMessage.setMessageId(data.getString("messageId"));
                        currentMessage.setType("image");
                        currentMessage.setFromUserId(fromUserId);
                        currentMessage.setFromUserName(fromUserName);
                        currentMessage.setAttachmentId(data.getString("attachmentId"));
                        currentMessage.setHeight(data.getInt("height"));
                        if (data.has("thumb"))
                            currentMessage.setAttachmentThumb(data.getString("thumb"));
                        else
                            currentMessage.setAttachmentThumb("");
                        currentMessage.setAttachmentUrl(data.getString("url"));
                        currentMessage.setWidth(data.getInt("width"));
                        currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                        currentMessage.setStatus(0);
                        currentMessage.setTopicId(topic.getId());

                        if (!TextUtils.isEmpty(fromUserId)) {
                            if (!fromUserId.equalsIgnoreCase(accountManager.getUserId()))
                                showNotification(notiId, topic, fromUserId, notificationMessage, notificationMessageGroup);
                        }
                    } else if (TextUtils.equals(messageType, "sticky")) {

                        // The sticker id is taken from the "emojiId" key.
                        String fromUserName = from.getString("fullname");
                        String notificationMessage = String.format("%s sent a sticker", fromUserName);
                        String notificationMessageGroup = String.format("%s sent a sticker", fromUserName);

                        currentMessage.setMessageId(data.getString("messageId"));
                        currentMessage.setFromUserId(fromUserId);
                        currentMessage.setFromUserName(fromUserName);
                        currentMessage.setStickerId(data.getString("emojiId"));
                        currentMessage.setType("sticky");
                        currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                        currentMessage.setStatus(0);
                        currentMessage.setTopicId(topic.getId());

                        if (!TextUtils.isEmpty(fromUserId)) {
                            if (!fromUserId.equalsIgnoreCase(accountManager.getUserId()))
                                showNotification(notiId, topic, fromUserId, notificationMessage, notificationMessageGroup);
                        }
                    } else if (TextUtils.equals(messageType, "voice")) {
                        String fromUserName = from.getString("fullname");
                        String notificationMessage = String.format("%s sent a voice message", fromUserName);
                        String notificationMessageGroup = String.format("%s sent a voice message", fromUserName);

                        currentMessage.setMessageId(data.getString("messageId"));
                        currentMessage.setFromUserId(fromUserId);
                        currentMessage.setFromUserName(fromUserName);
                        currentMessage.setType("voice");
                        currentMessage.setAttachmentId(data.getString("attachmentId"));
                        currentMessage.setAttachmentUrl(data.getString("url"));
                        // "length" is read as a long into the entity's length field.
                        currentMessage.setLength(data.getLong("length"));
                        currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                        currentMessage.setStatus(0);
                        currentMessage.setTopicId(topic.getId());

                        if (!TextUtils.isEmpty(fromUserId)) {
                            if (!fromUserId.equalsIgnoreCase(accountManager.getUserId()))
                                showNotification(notiId, topic, fromUserId, notificationMessage, notificationMessageGroup);
                        }
                    } else if (TextUtils.equals(messageType, "add_user")) {

                        // When the added user is the current user, only a subscribe broadcast with
                        // the topic's pathSub is sent. The message id stays null, so nothing is
                        // stored for that event.
                        String addedUser = data.getString("userId");
                        //the current user was added, tell the app
                        if (TextUtils.equals(addedUser, accountManager.getUserId())) {

                            sendBroadcastMessage(ChatService.MSG_SUBSCRIBE,
                                    currentChatWith.getPathSub(), null);
                        } else {
                            // Another user's joining is stored as a message carrying only text,
                            // type, timestamp and topic; no sender fields are set.
                            currentMessage.setText(data.getString("text"));
                            currentMessage.setType(messageType);
                            currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                            currentMessage.setTopicId(topic.getId());

                            if (data.has("messageId"))
                                currentMessage.setMessageId(data.getString("messageId"));
                            else
                                currentMessage.setMessageId("");
                        }
                    } else if (TextUtils.equals(messageType, "kick_user")) {
                        // When the current user is kicked, an unsubscribe broadcast carries both
                        // pathSub and topicId, and nothing is stored.
                        String kickUser = data.getString("userId");
                        //the current user was kicked out, tell the app
                        if (TextUtils.equals(kickUser, accountManager.getUserId())) {

                            sendBroadcastMessage(ChatService.MSG_UNSUBSCRIBE,
                                    currentChatWith.getPathSub(), currentChatWith.getTopicId());
                        } else {
                            currentMessage.setText(data.getString("text"));
                            currentMessage.setType(messageType);
                            currentMessage.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
                            currentMessage.setTopicId(topic.getId());

                            if (data.has("messageId"))
                                currentMessage.setMessageId(data.getString("messageId"));
                            else
                                currentMessage.setMessageId("");
                        }
                    }

                    // The null check skips unhandled types and self add/kick events. The exists
                    // check keeps a message id that has already been stored from being inserted
                    // twice.
                    if (currentMessage.getMessageId() != null && !conversationManager.checkMessageExists(
                            currentMessage.getMessageId())) {
                        messageEntityDao.insert(currentMessage);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped entirely if package "com.ralbetec.torderio" is installed, or if this topic is the active
     * one. The text is recorded for the topic even when its notifications are off; only the
     * visible notification depends on topic.getNotification().
     */
    private void showNotification(long notiId, TopicEntity topic, String fromUserId, String notificationMessage, String notificationMessageGroup) {
        if (!AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
            if (!TextUtils.equals(topic.getTopicId(), accountManager.getActiveTopicId())) {
                NotificationMessage storedMessage = new NotificationMessage();
                // Group and clan topics use the group string; every other topic type uses the
                // plain one.
                String msg = topic.getType().equalsIgnoreCase("group") || topic.getType().equalsIgnoreCase("clan") ?
                        notificationMessageGroup : notificationMessage;
                storedMessage.setMessage(msg);
                if (notiId == 0) {
                    // the topic's first notification
                    Notification notification = new Notification();
                    notification.setTopicId(topic.getTopicId());
                    // The id returned by insert becomes this topic's notification id. Later
                    // messages get it back from getNotificationId instead of 0.
                    notiId = daoManager.getNotificationDao().insert(notification);
                }
                storedMessage.setNotificationId(notiId);
                // The line is linked to the notification, so loadNotificationMessages later
                // returns it along with earlier lines.
                daoManager.getNotificationMessageDao().insertOrReplace(storedMessage);
                if (topic.getNotification()) {
                    showDelayedNotification(notiId, fromUserId, topic);
                }
            }
        }
    }

    /**
     * Runs a three-step Bolts chain: the image loads in the background, the notification lines
     * load in the background, and the notification is shown on the UI thread.
     */
    private void showDelayedNotification(final long notiId, String fromUserId, final TopicEntity currentChatWith) {
        final String topicId = currentChatWith.getTopicId();
        // The final step only receives the message list, so the bitmap from the first step is
        // carried to it in this Capture.
        final Capture<Bitmap> bitmapHolder = new Capture<>();

        if (!TextUtils.equals(fromUserId, accountManager.getUserId())) {
            Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return loadImage(currentChatWith.getImage());
                }
            }).continueWithTask(new Continuation<Bitmap, Task<List<NotificationMessage>>>() {
                @Override
                public Task<List<NotificationMessage>> then(Task<Bitmap> task) throws Exception {
                    bitmapHolder.set(task.getResult());

                    return loadNotificationMessages(topicId);
                }
            }).continueWith(new Continuation<List<NotificationMessage>, Object>() {
                @Override
                public Object then(Task<List<NotificationMessage>> task) throws Exception {
                    notifier.showMessagesNotification(notiId, currentChatWith.getName(), task.getResult(), bitmapHolder.get());

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Returns every stored line of the topic's notification, including the one just inserted, so
     * one notification lists all of them.
     */
    private Task<List<NotificationMessage>> loadNotificationMessages(final String topicId) {
        return Task.callInBackground(new Callable<List<NotificationMessage>>() {
            @Override
            public List<NotificationMessage> call() throws Exception {
                return daoManager.getNotificationByTopicId(topicId).getMessages();
            }
        });
    }

    /**
     * The cache file name is the URL-safe, one-line Base64 of the URL bytes, and the same name is
     * used for lookup and write, so a second call reuses the download. A network or file error
     * throws IOException out of the first task.
     */
    private Bitmap loadImage(String urlString) throws IOException {
        File file = FileUtils.findCachedFile(context, Base64.encodeToString(urlString.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        Bitmap bitmap = null;
        if (file == null) {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 10000 ms, and a timeout surfaces as an
            // IOException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            // The file is written under the same encoded name that findCachedFile searches for,
            // inside FileUtils.cacheDir.
            File cacheFile = new File(FileUtils.cacheDir, Base64.encodeToString(urlString.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
            OutputStream output = new FileOutputStream(cacheFile);
            FileUtils.copyStream(is, output);
            output.close();

            // The file is decoded only after the stream has been fully copied and the output
            // closed.
            bitmap = decodeSampledBitmap(cacheFile);
        } else {
            bitmap = decodeSampledBitmap(file);
        }
        return bitmap;
    }

    /**
     * Reads the file twice. The first pass reads only the dimensions, and the second decodes with
     * a power-of-two sample size. A missing file is printed and gives null.
     */
    private static Bitmap decodeSampledBitmap(File file) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(file), null, boundsOptions);
            int imageWidth = boundsOptions.outWidth;
            int imageHeight = boundsOptions.outHeight;

            // For request size
            int reqWidth = 100;
            int reqHeight = 100;

            int sampleSize = 1;
            // Halving continues while both halved sides stay at least 100. For example, 800x600
            // goes to 400x300 (size 2) and then 200x150 (size 4); 100x75 fails the height test, so
            // the image decodes at 4, about 200x150. An image under 200 on either side decodes at
            // 1.
            while (true) {
                if (imageWidth / 2 >= reqWidth && imageHeight / 2 >= reqHeight) {
                    imageWidth /= 2;
                    imageHeight /= 2;
                    sampleSize *= 2;
                } else {
                    break;
                }
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;

            bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, decodeOptions);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Puts the message type in "msgtype", pathSub in "arg1", the topic id or null in "arg2" and
     * always null in "arg3".
     */
    private void sendBroadcastMessage(int type, String pathSub, String topicId) {
        Intent intent = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle bundle = new Bundle();
        bundle.putInt("msgtype", type);
        bundle.putString("arg1", pathSub);
        bundle.putString("arg2", topicId);
        bundle.putString("arg3", null);
        intent.putExtras(bundle);

        // Only receivers that hold AppConstants.BROADCAST_PERMISSION get this broadcast.
        context.sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
    }
}
