/*
 * Drives the conversation screen end to end. setUp opens a direct chat between Ann and Bob and
 * connects a separate MQTT client as Bob's app, which records what others publish on the topic. It
 * then publishes "one" before Ann's chat service starts, so only the server's history has it.
 * Tests open the conversation from the chat list or the players tab, act on its views, and check
 * three places: the fragment's fields, what Bob's client received, and the message DAO. A status
 * of 0 marks a delivered message and 2 a failed one. Several tests point the base URL at a closed
 * port to make the server unreachable.
 */
package com.torderio.android.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torderio.android.Backends;
import com.torderio.android.chat.adapters.UserListAdapter;
import com.torderio.android.chat.item.ChatItem;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.MessageJson;
import com.torderio.android.chat.mqtt.RunningChat;
import com.torderio.android.chat.picker.CameraFragment;
import com.torderio.android.chat.picker.PhotoPickerFragment;
import com.torderio.android.chat.picker.StickerPanel;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.hlistview.HListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {

    private Backends backends;
    private RunningChat chat;
    /**
     * Topic id of the direct chat between Ann and Bob.
     */
    private String topic;
    /**
     * Bob's client connects to the same broker with its own client id and in-memory persistence,
     * so its subscription is independent of Ann's service.
     */
    private MqttClient bob;
    /** The data of the messages that Bob's app receives on the topic from others. */
    private final List<JSONObject> bobReceived = new CopyOnWriteArrayList<JSONObject>();
    /**
     * Set when a test opens a conversation, so tearDown can dismiss it; a test that closes the
     * screen itself clears it.
     */
    private ConversationFragment opened;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        topic = backends.server.chat.openDirectChat("ann", "bob");
        bob = new MqttClient("tcp://localhost:" + backends.brokerPort, "bobs-app", new MemoryPersistence());
        bob.connect();
        // Subscribed at QoS 1; the callback runs on Paho's thread while the test reads on its own,
        // which is why bobReceived is a CopyOnWriteArrayList.
        bob.subscribe("chat/" + topic, 1, (path, message) -> {
            JSONObject data = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)).getJSONObject("data");
            // Skips Bob's own messages by their from.userId, so bobReceived holds only what Ann's
            // app sent.
            if (!data.getJSONObject("from").optString("userId").equals("id-Bob")) {
                bobReceived.add(data);
            }
        });
        // Published before RunningChat.start, so Ann's service never sees "one" and only the
        // server's history has it.
        RunningChat.publish(backends, topic, RunningChat.text(topic, "Bob", "one"));
        chat = RunningChat.start(backends, account, topic);
    }

    @After
    public void tearDown() throws Exception {
        // closed, the conversation leaves the event bus, which the next test's conversation uses
        if (opened != null) {
            opened.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        chat.stop();
        bob.disconnect();
        bob.close();
        backends.stop();
    }

    /** Bob's app sends a message, which the SDK's chat service stores. */
    private void bobSends(String payload) throws Exception {
        // The count is taken before publishing, and the wait is for exactly one more, so each call
        // returns only once its own message is stored and successive calls keep their order.
        long stored = DaoManager.getInstance(chat.app).getMessageEntityDao().count();
        RunningChat.publish(backends, topic, payload);
        Backends.waitUntil(() -> DaoManager.getInstance(chat.app).getMessageEntityDao().count() == stored + 1);
    }

    private void bobSays(String text) throws Exception {
        bobSends(RunningChat.text(topic, "Bob", text));
    }

    /** Taps the topic's row in the chat list. */
    private ConversationFragment openFromChatList() throws Exception {
        ChatListFragment list = ChatScreens.openChatList(chat);
        // The Bob topic is the only one, so the list must show exactly one row.
        Backends.waitUntil(() -> list.topics.size() == 1);
        ListView rows = ChatScreens.find(list.getDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Row 0 is that topic.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        opened = conversation;
        // Tests write into inputField right away, so this waits until the fragment marks the topic
        // ready and enables the field.
        Backends.waitUntil(() -> conversation.topicReady && conversation.inputField.isEnabled());
        return conversation;
    }

    /** Taps Bob in the players tab, which opens a conversation with his user id. */
    private ConversationFragment openWithPlayer() throws Exception {
        ChatTabFragment tabs = ChatScreens.openTabs(chat);
        ListView players = ChatScreens.list(tabs, UserListAdapter.class);
        // a header row, then Bob
        Backends.waitUntil(() -> players.getAdapter().getCount() == 2);
        // Position 1 is Bob, the only other account.
        players.performItemClick(players.getChildAt(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) tabs.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        opened = conversation;
        // Opened by user id, the screen finds the topic itself; topicReady shows it has done so.
        Backends.waitUntil(() -> conversation.topicReady);
        return conversation;
    }

    /** The texts of the text rows, top to bottom. */
    private static List<String> texts(ConversationFragment conversation) {
        List<String> texts = new ArrayList<String>();
        // Sticker, image and voice rows are skipped, so the indexes count text rows only.
        for (ChatItem item : conversation.messages) {
            if (item.getMessage() instanceof TextMessage) {
                texts.add(((TextMessage) item.getMessage()).getText());
            }
        }
        return texts;
    }

    /** Writes the text and taps send; returns its row once the list shows it. */
    private static ChatItem send(ConversationFragment conversation, String text) throws Exception {
        conversation.inputField.setText(text);
        conversation.actionButton.performClick();
        // The wait compares the trimmed text, because the sent text is expected without its
        // trailing spaces: "hi bob  " arrives as "hi bob".
        Backends.waitUntil(() -> texts(conversation).contains(text.trim()));
        return last(conversation);
    }

    private static ChatItem last(ConversationFragment conversation) {
        // Rows run oldest first, so the last one is the newest.
        return conversation.messages.get(conversation.messages.size() - 1);
    }

    /** The texts that a row shows, drawn as the list draws it. */
    private static List<String> shown(ChatItem item) {
        List<String> shown = new ArrayList<String>();
        // getView(null) builds a fresh row from the item, so the texts reflect the message's
        // current state; only visible TextViews count.
        for (TextView view : ChatScreens.find(item.getView(null), TextView.class)) {
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(view.getText().toString());
            }
        }
        return shown;
    }

    /** The icon bar's buttons: keyboard, sticker, photo, camera and voice. */
    private static View iconButton(ConversationFragment conversation, int index) {
        // Depends on the layout: two levels up from the input field is the screen's root, and its
        // child 3 is the icon bar; any change to the layout shifts these indexes.
        ViewGroup root = (ViewGroup) conversation.inputField.getParent().getParent();
        return ((ViewGroup) root.getChildAt(3)).getChildAt(index);
    }

    @Test
    public void opensFromTheChatListWithCachedAndServerHistoryAndShowsNewMessages() throws Exception {
        bobSays("two");
        ConversationFragment conversation = openFromChatList();
        // "two" is cached; "one" came before the service ran and only the server has it
        Backends.waitUntil(() -> texts(conversation).size() == 2);
        assertEquals(List.of("one", "two"), texts(conversation));
        assertEquals("Write a message…", conversation.inputField.getHint().toString());

        // Published while the screen is open, so it reaches the list through the running service
        // rather than from history.
        RunningChat.publish(backends, topic, RunningChat.text(topic, "Bob", "three"));
        Backends.waitUntil(() -> texts(conversation).size() == 3);
        assertEquals("three", texts(conversation).get(2));
    }

    @Test
    public void sendsATextThatIsSendingUntilTheBrokerHasItAndAnEmptyTextSendsNothing() throws Exception {
        ConversationFragment conversation = openFromChatList();
        conversation.inputField.setText("hi bob  ");
        // Once the field has text, the action button switches from like to send.
        assertEquals("send", conversation.actionButton.getContentDescription());
        ChatItem row = send(conversation, "hi bob  ");
        // The broker may have confirmed the message before the row is drawn, so either the
        // "Sending…" label or status 0 is accepted.
        assertTrue(shown(row).contains("Sending…") || row.getMessage().getStatus() == 0);
        Backends.waitUntil(() -> row.getMessage().getStatus() == 0);
        assertFalse(shown(row).contains("Sending…"));

        // the button still says send; with nothing written it sends nothing
        conversation.actionButton.performClick();
        conversation.inputField.setText("bye");
        conversation.actionButton.performClick();
        // Exactly two messages arrive, which shows that the click on the empty field sent nothing.
        Backends.waitUntil(() -> bobReceived.size() == 2);
        assertEquals("hi bob", bobReceived.get(0).getString("text"));
        // The row holds the same message id that was published, linking the local row to the copy
        // on the broker.
        assertEquals(row.getMessage().getMessageId(), bobReceived.get(0).getString("messageId"));
        assertEquals(chat.userId, bobReceived.get(0).getJSONObject("from").getString("userId"));
        assertEquals("bye", bobReceived.get(1).getString("text"));
        // No cached message is left in any status other than 0.
        assertEquals(0, DaoManager.getInstance(chat.app).getMessageEntityDao().queryBuilder().list().stream()
                .filter(message -> message.getStatus() != 0).count());
    }

    @Test
    public void likesWhenNothingIsWritten() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // The field is empty, so the button likes instead of sending.
        assertEquals("like", conversation.actionButton.getContentDescription());
        conversation.actionButton.performClick();
        Backends.waitUntil(() -> bobReceived.size() == 1);
        // The like goes out as the text "(V)", and its row shows an image.
        assertEquals("(V)", bobReceived.get(0).getString("text"));
        View row = last(conversation).getView(null);
        assertEquals(View.VISIBLE, ChatScreens.find(row, ImageView.class).get(0).getVisibility());
    }

    @Test
    public void sendsTextInTheChosenColour() throws Exception {
        ConversationFragment conversation = openFromChatList();
        ((ViewGroup) conversation.inputField.getParent()).getChildAt(0).performClick();
        PopupWindow palette = shadowOf(chat.app).getLatestPopupWindow();
        GridView colours = ChatScreens.find(palette.getContentView(), GridView.class).get(0);
        // Palette position 3 is stored in AppSettings under the name "red", and the popup closes.
        colours.performItemClick(colours.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(palette.isShowing());
        assertEquals("red", AppSettings.getInstance().getTextColor());

        conversation.inputField.setText("alarm");
        conversation.actionButton.performClick();
        Backends.waitUntil(() -> bobReceived.size() == 1);
        // The chosen colour is sent in the message's textColor field.
        assertEquals("d81e3d", bobReceived.get(0).getString("textColor"));
    }

    @Test
    public void sendsAStickerFromTheUsersPacks() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // Index 1 is the sticker button.
        iconButton(conversation, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StickerPanel panel = (StickerPanel) conversation.getActivity().getSupportFragmentManager().findFragmentByTag("sticker");
        View window = panel.getDialog().getWindow().getDecorView();
        // The sticker grid appears only once the user's packs have loaded.
        Backends.waitUntil(() -> !ChatScreens.find(window, GridView.class).isEmpty());
        GridView stickers = ChatScreens.find(window, GridView.class).get(0);
        String stickerId = ((Sticker) stickers.getAdapter().getItem(2)).getStickerId();
        // Clicks the view that the adapter builds for position 2, which does not need the grid to
        // be laid out.
        stickers.getAdapter().getView(2, null, stickers).performClick();
        Backends.waitUntil(() -> bobReceived.size() == 1);
        assertEquals("sticky", bobReceived.get(0).getString("type"));
        // A sticker goes out with type "sticky", and its id travels as emojiId.
        assertEquals(stickerId, bobReceived.get(0).getString("emojiId"));
        ChatItem row = last(conversation);
        assertEquals(stickerId, ((StickerMessage) row.getMessage()).getStickerId());
        Backends.waitUntil(() -> row.getMessage().getStatus() == 0);
        // the row looks the sticker's image up by its id
        row.getView(null);
        String image = ((Sticker) stickers.getAdapter().getItem(2)).getStickerUrl();
        // Drawing the row is expected to cache the sticker's image URL in the DAO under the
        // sticker id.
        Backends.waitUntil(() -> image.equals(DaoManager.getInstance(chat.app).getImageByName(stickerId)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsAPhotoFromTheMediaStoreScaledDown() throws Exception {
        // a photo that the camera app saved
        File photo = new File(chat.app.getExternalFilesDir(null), "beach.jpg");
        // A 2048 by 1536 photo, which the assertions below expect to arrive at half size.
        Bitmap picture = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentResolver resolver = chat.app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
        // The resolver gives the photo a media id; the cursor below lists that id as the only
        // image, and the stream supplier serves the file's bytes for its URI.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        RoboCursor images = new RoboCursor();
        images.setColumnNames(List.of(MediaStore.Images.Media._ID));
        images.setResults(new Object[][] { { ContentUris.parseId(uri) } });
        // The picker's query of external images returns this one-row cursor.
        shadowOf(resolver).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(photo);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });

        ConversationFragment conversation = openFromChatList();
        iconButton(conversation, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoPickerFragment picker = (PhotoPickerFragment) conversation.getActivity().getSupportFragmentManager().findFragmentByTag("photoPickerFragment");
        HListView photos = ChatScreens.find(picker.getDialog().getWindow().getDecorView(), HListView.class).get(0);
        Backends.waitUntil(() -> photos.getAdapter().getCount() == 1);
        // The media id is passed as the item id, which is how the picker identifies the chosen
        // photo.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, ContentUris.parseId(uri));

        Backends.waitUntil(() -> bobReceived.size() == 1);
        JSONObject image = bobReceived.get(0);
        assertEquals("image", image.getString("type"));
        // Scaled to 1024 wide, 2048 by 1536 keeps its 4:3 ratio and becomes 768 high.
        assertEquals(1024, image.getInt("width"));
        assertEquals(768, image.getInt("height"));
        // The file is downloaded back from the server to confirm that the upload is the scaled
        // image, not the original.
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(image.getString("url")).openStream());
        assertEquals(1024, uploaded.getWidth());
        ImageMessage sent = (ImageMessage) last(conversation).getMessage();
        assertEquals(image.getString("messageId"), sent.getMessageId());
        Backends.waitUntil(() -> sent.getStatus() == 0);
    }

    /** Holds the voice button for that long, the device's recorder writing the recording. */
    private static void holdVoiceButton(ConversationFragment conversation, long millis, byte[] recording)
            throws Exception {
        // The parent of button 0 is the icon bar, and its last child is the voice button.
        ViewGroup iconBar = (ViewGroup) iconButton(conversation, 0).getParent();
        View voice = iconBar.getChildAt(iconBar.getChildCount() - 1);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recording is written to recordPath after the press and before the release, so
        // whatever is sent on release reads these bytes.
        Files.write(Paths.get(conversation.recordPath), recording);
        // The hold lasts the given time both on the wall clock and in the events' times.
        Thread.sleep(millis);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs what the release posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsTheRecordedVoiceMessageAndAShortPressOnlyTellsToHold() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // A 100 ms press is short: nothing is sent, only a toast telling the user to hold.
        holdVoiceButton(conversation, 100, new byte[] { 1 });
        assertEquals("Hold to send voice message", ShadowToast.getTextOfLatestToast());

        byte[] recording = "#!AMR recorded voice".getBytes(StandardCharsets.UTF_8);
        // An 1100 ms hold is long enough to send; the message reports a length of at least 1, and
        // its URL serves the recorded bytes.
        holdVoiceButton(conversation, 1100, recording);
        Backends.waitUntil(() -> bobReceived.size() == 1);
        JSONObject voice = bobReceived.get(0);
        assertEquals("voice", voice.getString("type"));
        assertTrue(voice.getLong("length") >= 1);
        assertArrayEquals(recording, new URL(voice.getString("url")).openStream().readAllBytes());
        Backends.waitUntil(() -> last(conversation).getMessage().getStatus() == 0);
        assertEquals(voice.getString("url"), ((VoiceMessage) last(conversation).getMessage()).getUrl());
    }

    @Test
    public void playsAVoiceMessageShowingItsProgress() throws Exception {
        String url = backends.server.getBaseUrl() + "/attachments/greeting";
        // ShadowMediaPlayer is told that the file at this URL lasts 3000 ms, so playback needs no
        // real audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VoiceMessage greeting = new VoiceMessage();
        greeting.setFromUserId("id-Bob");
        greeting.setFromUserName("Bob");
        greeting.setMessageId(new ObjectId().toHexString());
        greeting.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
        greeting.setUrl(url);
        greeting.setAttachmentId("greeting");
        greeting.setLength(3);
        // Built with the SDK's own JSON builder, so it arrives on the topic as a voice message
        // from Bob.
        bobSends(MessageJson.buildVoiceMessage(greeting, topic, false));
        ConversationFragment conversation = openFromChatList();
        Backends.waitUntil(() -> last(conversation).getMessage() instanceof VoiceMessage);

        ProgressPieView play = ChatScreens.find(last(conversation).getView(null), ProgressPieView.class).get(0);
        // Tapping starts playback, and the pie's description turns to "playing".
        play.performClick();
        assertEquals("playing", play.getContentDescription());
        // Polls up to ten times, each round sleeping 50 ms of real time and advancing the looper
        // 100 ms, until the progress leaves 0.
        for (int i = 0; i < 10 && progress(play) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Progress is measured against the 3000 ms clip, so while it plays it lies strictly
        // between 0 and 3000.
        assertTrue(progress(play) > 0 && progress(play) < 3000);
        // Advancing three more seconds reaches the end of the clip; the pie goes back to 0 and
        // "stop".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("stop", play.getContentDescription());
        assertEquals(0, progress(play));
    }

    /** How much of the pie is filled. */
    private static int progress(ProgressPieView pie) throws Exception {
        // Reads the private field named "progress" by reflection; renaming that field makes this
        // throw NoSuchFieldException.
        Field progress = ProgressPieView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getInt(pie);
    }

    @Test
    public void translatesATappedText() throws Exception {
        // A Cyrillic text, so the translation has something to add; the screen shows the
        // translated text with a language tag in both the view and the stored message.
        bobSays("привет");
        ConversationFragment conversation = openFromChatList();
        Backends.waitUntil(() -> texts(conversation).contains("привет"));
        ChatItem greeting = conversation.messages.stream()
                .filter(item -> item.getMessage() instanceof TextMessage
                        && "привет".equals(((TextMessage) item.getMessage()).getText()))
                .findFirst().get();
        View row = greeting.getView(null);
        TextView text = ChatScreens.find(row, TextView.class).get(0);
        row.performClick();
        // The row's text view puts the sender's name before the message.
        Backends.waitUntil(() -> text.getText().toString().equals("Bob: [en] привет"));
        assertEquals("[en] привет", ((TextMessage) greeting.getMessage()).getText());
    }

    @Test
    public void offersToResendOrDeleteAMessageThatFailed() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // the chat service loses its broker connection
        Intent disconnect = new Intent("com.ralbetec.torderio.MESSAGE").putExtra("msgtype", 7);
        // Sent as the service's own broadcast, so the screen treats the broker connection as lost.
        chat.app.sendBroadcast(disconnect);
        shadowOf(Looper.getMainLooper()).idle();
        // Sent while disconnected, so the message ends in status 2.
        ChatItem failed = send(conversation, "are you there");
        Backends.waitUntil(() -> failed.getMessage().getStatus() == 2);
        // the service connects again, and the conversation says so
        Backends.waitUntil(() -> conversation.titleView.getText().toString().equals("Connected"));

        // Image view 1 in the row is the error icon; a failed message shows it.
        ImageView error = ChatScreens.find(failed.getView(null), ImageView.class).get(1);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Resend", options.getListView().getAdapter().getItem(0));
        // Item 0 is Resend; the service is connected again by now, so the message reaches Bob and
        // goes to status 0.
        shadowOf(options).clickOnItem(0);
        Backends.waitUntil(() -> bobReceived.size() == 1 && failed.getMessage().getStatus() == 0);
        assertEquals("are you there", bobReceived.get(0).getString("text"));

        chat.app.sendBroadcast(disconnect);
        shadowOf(Looper.getMainLooper()).idle();
        ChatItem second = send(conversation, "hello?");
        Backends.waitUntil(() -> second.getMessage().getStatus() == 2);
        ChatScreens.find(second.getView(null), ImageView.class).get(1).performClick();
        // Item 1 deletes: the row must leave messages and the entity must be gone from the
        // conversation manager's store.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String secondId = second.getMessage().getMessageId();
        Backends.waitUntil(() -> !conversation.messages.contains(second)
                && conversation.conversationManager.getMessageEntityById(secondId) == null);
    }

    @Test
    public void opensThePartnersProfileInTheCompanionAppOrOnTheWebsite() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // Child 1 of the root is the info button.
        View info = ((ViewGroup) conversation.inputField.getParent().getParent()).getChildAt(1);
        info.performClick();
        Intent website = shadowOf(chat.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // Without the companion app, the profile opens the server's base URL in a browser.
        assertEquals(backends.server.getBaseUrl(), website.getDataString());

        // Installing a package under the companion's name makes the companion app present for the
        // second tap.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.ralbetec.torderio";
        shadowOf(chat.app.getPackageManager()).installPackage(companion);
        info.performClick();
        Intent companionIntent = shadowOf(chat.app).getNextStartedActivity();
        // it carries the access token, so only the companion app may take it
        assertEquals("com.ralbetec.torderio", companionIntent.getPackage());
        Uri profile = companionIntent.getData();
        // The companion link must name the partner by display name and user id and carry Ann's own
        // id as meId.
        assertEquals("torderio://user", profile.getScheme() + "://" + profile.getHost());
        assertEquals("Player bob", profile.getQueryParameter("displayName"));
        UserEntity partner = conversation.topicUsers.stream()
                .filter(user -> user.getDisplayName().equals("Player bob")).findFirst().get();
        assertEquals(partner.getUserId(), profile.getQueryParameter("userId"));
        assertEquals(chat.userId, profile.getQueryParameter("meId"));
    }

    @Test
    public void theCameraButtonOpensTheCamera() throws Exception {
        ConversationFragment conversation = openFromChatList();
        iconButton(conversation, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraFragment camera = (CameraFragment) conversation.getActivity().getSupportFragmentManager().findFragmentByTag("camera");
        assertTrue(camera.getDialog().isShowing());
        assertNotNull(ChatScreens.find(camera.getDialog().getWindow().getDecorView(), CameraView.class).get(0));
    }

    @Test
    public void loadsOlderMessagesFromTheCacheThenTheServerOnScrollingUp() throws Exception {
        // 22 cached messages plus "one", which only the server has, make 23 texts in all.
        for (int i = 0; i < 22; i++) {
            bobSays("m" + i);
        }
        ConversationFragment conversation = openFromChatList();
        // the newest cached page
        Backends.waitUntil(() -> texts(conversation).size() == 20);
        // A page holds 20 messages, so the newest cached page runs from m2 to m21.
        assertEquals("m2", texts(conversation).get(0));
        // m2's row keeps its id when older rows go in above it
        ChatItem m2 = conversation.messages.stream().filter(item -> item.getMessage() instanceof TextMessage).findFirst().get();
        // Read before older rows are inserted above; the id must stay the same after the insert,
        // so the list keeps each row's identity.
        long m2Id = conversation.adapter.getItemId(conversation.messages.indexOf(m2));

        ConversationListView list = ChatScreens.find(conversation.getDialog().getWindow().getDecorView(),
                ConversationListView.class).get(0);
        // Jumps to the top and flings upward, which asks for older messages.
        list.setSelection(0);
        list.fling(-2000);
        // Advances the looper through the fling's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the rest of the cache, then what only the server has
        Backends.waitUntil(() -> texts(conversation).size() == 23);
        assertEquals("one", texts(conversation).get(0));
        assertEquals("m0", texts(conversation).get(1));
        assertEquals("m21", texts(conversation).get(22));
        assertEquals(m2Id, conversation.adapter.getItemId(conversation.messages.indexOf(m2)));
        // Once both the cache and the server have been read, the load-more spinner must be hidden.
        assertEquals(View.GONE, conversation.loadMoreProgress.getVisibility());
    }

    @Test
    public void messagesNewerThanTheCacheShowBelowItOnceAndAreCached() throws Exception {
        bobSays("hi ann");
        bobSays("are you there");
        bobSays("missed 1");
        bobSays("missed 2");
        // Ann's game was closed when Bob sent the last two, which only the server has
        MessageEntityDao cache = DaoManager.getInstance(chat.app).getMessageEntityDao();
        // Deletes the two newest rows by descending id, so the cache ends at "are you there".
        cache.deleteInTx(cache.queryBuilder().orderDesc(MessageEntityDao.Properties.Id).limit(2).list());
        ConversationFragment conversation = openFromChatList();
        // "one" and the two deleted messages come from the server; the screen must place them
        // around the cache in order, with no duplicates.
        Backends.waitUntil(() -> texts(conversation).size() == 5);
        assertEquals(List.of("one", "hi ann", "are you there", "missed 1", "missed 2"), texts(conversation));
        // Four cached rows: "hi ann", "are you there" and the two missed messages, which are
        // written back; "one" is not cached.
        assertEquals(4, cache.count());

        ConversationListView list = ChatScreens.find(conversation.getDialog().getWindow().getDecorView(),
                ConversationListView.class).get(0);
        list.setSelection(0);
        list.fling(-2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Scrolling up again finds nothing older; the spinner hides and the list stays unchanged.
        Backends.waitUntil(() -> conversation.loadingMore && conversation.loadMoreProgress.getVisibility() == View.GONE);
        assertEquals(List.of("one", "hi ann", "are you there", "missed 1", "missed 2"), texts(conversation));
    }

    @Test
    public void resendingAVoiceMessageWhoseUploadFailedUploadsItFirst() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // Saved so the real base URL can be restored once the upload has failed.
        String server = System.getProperty(ApiClient.BASE_URL_KEY);
        serverCannotBeReached();
        byte[] recording = "#!AMR recorded voice".getBytes(StandardCharsets.UTF_8);
        holdVoiceButton(conversation, 1100, recording);
        ChatItem voice = last(conversation);
        // The upload fails, so the voice message is left in status 2 with no attachment.
        Backends.waitUntil(() -> voice.getMessage().getStatus() == 2);
        // The server is reachable again for the resend.
        System.setProperty(ApiClient.BASE_URL_KEY, server);

        ChatScreens.find(voice.getView(null), ImageView.class).get(1).performClick();
        // Resend must upload the recording first: Bob receives the same message id with an
        // attachment id and a URL that serves the recorded bytes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Backends.waitUntil(() -> bobReceived.size() == 1 && voice.getMessage().getStatus() == 0);
        assertEquals(voice.getMessage().getMessageId(), bobReceived.get(0).getString("messageId"));
        assertFalse(bobReceived.get(0).getString("attachmentId").isEmpty());
        assertArrayEquals(recording, new URL(bobReceived.get(0).getString("url")).openStream().readAllBytes());
    }

    @Test
    public void aVoiceMessageThatTheServerRefusesFailsAndSaysWhy() throws Exception {
        ConversationFragment conversation = openFromChatList();
        // the recorder wrote nothing
        holdVoiceButton(conversation, 1100, new byte[0]);
        // The server refuses the empty upload with "No file", and the screen passes that reason on
        // in a toast.
        Backends.waitUntil(() -> "Upload failed: No file".equals(ShadowToast.getTextOfLatestToast()));
        ChatItem voice = last(conversation);
        assertEquals(2, voice.getMessage().getStatus());
        // the play button, then the error icon
        assertEquals(View.VISIBLE, ChatScreens.find(voice.getView(null), ImageView.class).get(1).getVisibility());
        // Nothing reaches the broker when the upload has failed.
        assertTrue(bobReceived.isEmpty());
    }

    @Test
    public void opensWithAPlayerFromTheServersHistory() throws Exception {
        ConversationFragment conversation = openWithPlayer();
        Backends.waitUntil(() -> texts(conversation).size() == 1);
        // time for a second answer of the history, which would show "one" twice
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 50 ms of real time, each followed by idling the looper, give a late
            // second history response time to arrive.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("one"), texts(conversation));
        // The topic that the screen learned from the server must be the one created in setUp.
        assertEquals(topic, conversation.topic.getTopicId());
        send(conversation, "hi");
        Backends.waitUntil(() -> bobReceived.size() == 1);
    }

    @Test
    public void openedWithAPlayerItLearnsTheTopicAndClearsItsNotification() throws Exception {
        bobSays("are you there");
        NotificationManager notifications = (NotificationManager) chat.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob's message raises one notification while no conversation is open.
        Backends.waitUntil(() -> shadowOf(notifications).size() == 1);
        ConversationFragment conversation = openWithPlayer();
        // Opened by Bob's user id, the screen learns the topic id, cancels the notification, and
        // the stored notification id reads 0.
        assertEquals(topic, conversation.topicId);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, DaoManager.getInstance(chat.app).getNotificationId(topic));
    }

    /** The device can no longer reach the server: each request from now on is refused. */
    private static void serverCannotBeReached() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(ApiClient.BASE_URL_KEY, "http://localhost:" + closed.getLocalPort());
        }
    }

    @Test
    public void aConversationThatCannotReachTheServerStopsLoadingAndLetsTheUserWrite() throws Exception {
        bobSays("two");
        ChatListFragment list = ChatScreens.openChatList(chat);
        Backends.waitUntil(() -> list.topics.size() == 1);
        // Cut off only after the list has loaded, so only the conversation's own requests fail.
        serverCannotBeReached();
        ListView rows = ChatScreens.find(list.getDialog().getWindow().getDecorView(), ListView.class).get(0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) list.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        opened = conversation;
        // Although the history fails, the spinner must hide and the input field must stay enabled.
        Backends.waitUntil(() -> conversation.loadingProgress.getVisibility() == View.GONE);
        assertTrue(conversation.inputField.isEnabled());
    }

    @Test
    public void olderMessagesThatTheServerCannotSendStopTheLoadMoreSpinner() throws Exception {
        // Four cached messages plus "one" from the server make five, fewer than a page.
        for (int i = 0; i < 4; i++) {
            bobSays("m" + i);
        }
        ConversationFragment conversation = openFromChatList();
        Backends.waitUntil(() -> texts(conversation).size() == 5);
        serverCannotBeReached();
        ConversationListView list = ChatScreens.find(conversation.getDialog().getWindow().getDecorView(),
                ConversationListView.class).get(0);
        list.setSelection(0);
        list.fling(-2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The history offset stands at 20, one page, even though the request for older messages
        // cannot reach the server.
        assertEquals(20, conversation.historyOffset);
        Backends.waitUntil(() -> conversation.loadMoreProgress.getVisibility() == View.GONE);
    }

    @Test
    public void infoInAPlayersChatThatCannotReachTheServerOpensNothing() throws Exception {
        ChatTabFragment tabs = ChatScreens.openTabs(chat);
        ListView players = ChatScreens.list(tabs, UserListAdapter.class);
        // The header plus Bob.
        Backends.waitUntil(() -> players.getAdapter().getCount() == 2);
        // Cut off before the conversation opens, so the partner's details never load.
        serverCannotBeReached();
        players.performItemClick(players.getChildAt(0), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ConversationFragment conversation = (ConversationFragment) tabs.getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
        opened = conversation;
        Backends.waitUntil(() -> conversation.loadingProgress.getVisibility() == View.GONE);

        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.ralbetec.torderio";
        shadowOf(chat.app.getPackageManager()).installPackage(companion);
        ((ViewGroup) conversation.inputField.getParent().getParent()).getChildAt(1).performClick();
        // Even with the companion installed, info starts no activity when the partner is unknown.
        assertNull(shadowOf(chat.app).getNextStartedActivity());
    }

    @Test
    public void aRecordingWhoseTouchIsCancelledOrWhoseScreenClosesStops() throws Exception {
        ConversationFragment conversation = openFromChatList();
        ViewGroup iconBar = (ViewGroup) iconButton(conversation, 0).getParent();
        View voice = iconBar.getChildAt(iconBar.getChildCount() - 1);
        // The press starts a recording and takes a wake lock.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // the list takes the gesture over
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // The cancel must stop the recording and release the lock.
        assertFalse(wakeLock.isHeld());

        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(wakeLock.isHeld());
        // the close button
        ((ViewGroup) conversation.inputField.getParent().getParent()).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared because the screen closes here, so tearDown does not dismiss it again.
        opened = null;
        // Closing the screen mid-recording also releases the lock.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void aRowShownAgainForAnotherMessageShowsItsTimeAndNoErrorIcon() throws Exception {
        // Bob's text, image, sticker and voice message
        bobSays("hi ann");
        ImageMessage image = new ImageMessage();
        image.setUrl(backends.server.getBaseUrl() + "/attachments/beach");
        image.setThumb(backends.server.getBaseUrl() + "/attachments/beach/thumb");
        image.setAttachmentId("beach");
        image.setWidth(40);
        image.setHeight(30);
        StickerMessage sticker = new StickerMessage();
        sticker.setStickerId("smile");
        VoiceMessage voice = new VoiceMessage();
        voice.setUrl(backends.server.getBaseUrl() + "/attachments/greeting");
        voice.setAttachmentId("greeting");
        voice.setLength(3);
        // Sender, a fresh ObjectId and the current time are set on all three messages, as the
        // service needs them in the JSON.
        for (Message message : List.of(image, sticker, voice)) {
            message.setFromUserId("id-Bob");
            message.setFromUserName("Bob");
            message.setMessageId(new ObjectId().toHexString());
            message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
        }
        bobSends(MessageJson.buildImageMessage(image, topic, false));
        bobSends(MessageJson.buildStickerMessage(sticker, topic, false));
        bobSends(MessageJson.buildVoiceMessage(voice, topic, false));
        // and one of each kind that Ann wrote and could not send
        MessageEntityDao cache = DaoManager.getInstance(chat.app).getMessageEntityDao();
        // Copies each of Bob's four cached messages as a failed message from Ann; detaching each
        // one and clearing its id makes insert add a new row instead of changing Bob's.
        for (MessageEntity bobs : cache.loadAll()) {
            cache.detach(bobs);
            bobs.setId(null);
            bobs.setFromUserId(chat.userId);
            bobs.setMessageId(new ObjectId().toHexString());
            bobs.setStatus(2);
            cache.insert(bobs);
        }
        ConversationFragment conversation = openFromChatList();
        // Four failed rows, one per view type: text, image, sticker and voice.
        Backends.waitUntil(() -> conversation.messages.stream().filter(item -> item.getMessage().getStatus() == 2).count() == 4);

        for (ChatItem failed : conversation.messages) {
            if (failed.getMessage().getStatus() != 2) {
                continue;
            }
            // Picks Bob's row of the same view type, so its item can reuse the failed row's view.
            ChatItem bobs = conversation.messages.stream().filter(item -> item.getViewType() == failed.getViewType()
                    && "id-Bob".equals(item.getMessage().getFromUserId())).findFirst().get();
            // the list shows Bob's message in the row that showed Ann's
            View row = bobs.getView(failed.getView(null));
            // Text view 1 is the time and image view 1 the error icon; in the reused row Bob's
            // message must show its time and hide the icon.
            assertEquals(View.VISIBLE, ChatScreens.find(row, TextView.class).get(1).getVisibility());
            assertEquals(View.GONE, ChatScreens.find(row, ImageView.class).get(1).getVisibility());
        }
    }

    @Test
    public void aRowShownAgainForALikeHasNoTapAndForATextShowsIt() throws Exception {
        bobSays("привет");
        bobSays("(V)");
        ConversationFragment conversation = openFromChatList();
        Backends.waitUntil(() -> texts(conversation).contains("(V)"));
        ChatItem greeting = conversation.messages.get(conversation.messages.size() - 2);
        ChatItem like = last(conversation);
        assertEquals("привет", ((TextMessage) greeting.getMessage()).getText());

        // The like's row reuses the greeting's view.
        View row = like.getView(greeting.getView(null));
        // a tap on the like translates nothing
        assertFalse(row.performClick());
        // Giving the view back to the greeting must show its text again, untranslated and prefixed
        // with the sender.
        greeting.getView(row);
        TextView text = ChatScreens.find(row, TextView.class).get(0);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Bob: привет", text.getText().toString());
    }

    @Test
    public void aVoiceMessageStoppedOrShownInAnotherRowStopsItsProgressAndAVeryShortOnePlays() throws Exception {
        String attachments = backends.server.getBaseUrl() + "/attachments/";
        // The greeting lasts 3000 ms and the click 50 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(attachments + "greeting"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(attachments + "click"), new ShadowMediaPlayer.MediaInfo(50, 0));
        for (String name : List.of("greeting", "click")) {
            VoiceMessage voice = new VoiceMessage();
            voice.setFromUserId("id-Bob");
            voice.setFromUserName("Bob");
            voice.setMessageId(new ObjectId().toHexString());
            voice.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
            voice.setUrl(attachments + name);
            voice.setAttachmentId(name);
            // Both carry a length of 1; the playing time comes from the media info registered
            // above.
            voice.setLength(1);
            bobSends(MessageJson.buildVoiceMessage(voice, topic, false));
        }
        ConversationFragment conversation = openFromChatList();
        // The click is sent last, so this waits until it is the last row.
        Backends.waitUntil(() -> ((VoiceMessage) last(conversation).getMessage()).getUrl().endsWith("click"));
        ChatItem greeting = conversation.messages.get(conversation.messages.size() - 2);
        // Timer threads are counted before any playback, so each stop can be checked to end its
        // timer.
        long timers = timerThreads();

        View row = greeting.getView(null);
        ProgressPieView play = ChatScreens.find(row, ProgressPieView.class).get(0);
        play.performClick();
        // Half a second into the greeting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // stopped, its progress timer ends
        play.performClick();
        assertEquals("stop", play.getContentDescription());
        Backends.waitUntil(() -> timerThreads() == timers);

        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the greeting's row scrolls away while it plays and the list shows the click in it
        last(conversation).getView(row);
        assertEquals("stop", play.getContentDescription());
        assertEquals(0, progress(play));
        Backends.waitUntil(() -> timerThreads() == timers);
        // the click, shorter than a step of the progress, plays to its end
        play.performClick();
        assertEquals("playing", play.getContentDescription());
        // One second covers the 50 ms click, so it plays to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("stop", play.getContentDescription());
        Backends.waitUntil(() -> timerThreads() == timers);
    }

    /** The progress timers of voice messages that are running. */
    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number by default, so this counts
        // every such timer running in the JVM, whatever started it.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }
}
