/*
 * Tests MqttMessageHandler. One test runs the full path from a broker publish through ChatService
 * to a stored message and a shown notification; the others call handleMessage directly with JSON
 * envelopes. handler() resets the DAO singletons, sets user id "me" in AppSettings and stores the
 * clan topic t1 before initialising the handler, so each direct test starts with one topic and no
 * messages. Results are read from the message and notification-message tables, from broadcasts to
 * ChatService.ACTION_MESSAGE and from the shadow NotificationManager.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.torderio.android.Backends;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntity;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.util.AppSettings;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MqttMessageHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesAndNotifiesAMessageThatArrivesWhileNoConversationIsOpen() throws Exception {
        Backends backends = Backends.start();
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        String direct = backends.server.chat.openDirectChat("ann", "bob");
        RunningChat chat = RunningChat.start(backends, account, direct);
        try {
            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "hi"));
            // The message arrives on another thread, so the test polls until the notification is
            // posted.
            Backends.waitUntil(() -> shadowOf(notifications).size() == 1);
            MessageEntity stored = DaoManager.getInstance(app).getMessageEntityDao().loadAll().get(0);
            assertEquals("hi", stored.getText());
            assertEquals("Bob", stored.getFromUserName());
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            // The title is "Player bob", while the stored sender name is "Bob".
            assertEquals("Player bob", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("hi", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // the same notification then lists both messages
            RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "are you there?"));
            // The second message updates the notification in place: it now has two text lines and
            // is still the only notification.
            Backends.waitUntil(() -> shadowOf(notifications).getAllNotifications().get(0)
                    .extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length == 2);
            assertEquals(1, shadowOf(notifications).size());
        } finally {
            chat.stop();
            backends.stop();
        }
    }

    /**
     * Set by handler() and kept so a test can change the active topic after the handler is built.
     */
    private AppSettings settings;

    /** The handler as the service sets it up, for user "me" with the clan topic t1 stored. */
    private MqttMessageHandler handler(boolean notification) throws Exception {
        // MqttMessageHandler itself is not reset. Its init is called again each time with the new
        // settings.
        for (Class<?> singleton : new Class<?>[] {DaoManager.class, ConversationManager.class}) {
            Field instance = singleton.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        settings = AppSettings.getInstance().init(app);
        settings.setUserId("me");
        TopicEntity topic = new TopicEntity();
        topic.setTopicId("t1");
        topic.setName("Knights");
        topic.setType("clan");
        topic.setPathSub("chat/t1");
        topic.setNotification(notification);
        ConversationManager.getInstance(app).addTopicToDB(topic);
        return MqttMessageHandler.getInstance().init(app, settings);
    }

    private static String message(String type, String messageId, String from, String... more) throws Exception {
        // The sender's id sits inside from. A top-level userId passed in more names the user a
        // notice is about.
        JSONObject data = new JSONObject().put("topicId", "t1").put("type", type).put("messageId", messageId)
                .put("text", "hello").put("from", new JSONObject().put("userId", from).put("fullname", "Bob"));
        // Extra fields come in key, value pairs, and an odd count throws on the missing value. All
        // values are put as strings, so width and height go in as "10".
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        return new JSONObject().put("type", "MESSAGE").put("data", data).toString();
    }

    @Test
    public void storesAMessageOnceAndKeepsForTheNotificationOnlyOthersMessagesOutsideTheOpenTopic() throws Exception {
        MqttMessageHandler handler = handler(true);
        // The same messageId from "me" twice is stored only once.
        handler.handleMessage(message("text", "m1", "me"));
        handler.handleMessage(message("text", "m1", "me"));
        handler.handleMessage(message("text", "m2", "bob"));
        // A PRESENCE envelope with message-shaped data is neither stored nor queued for
        // notification.
        handler.handleMessage(new JSONObject().put("type", "PRESENCE").put("data", new JSONObject(message("text", "m3", "bob"))).toString());
        // With t1 open, m4 is stored but not queued for the notification.
        settings.setActiveTopicId("t1");
        handler.handleMessage(message("text", "m4", "bob"));

        DaoManager dao = DaoManager.getInstance(app);
        // Three rows result: m1 once, m2 and m4. m3 was never stored.
        assertEquals(3, dao.getMessageEntityDao().count());
        // a clan's notification names the sender
        assertEquals(1, dao.getNotificationMessageDao().count());
        // Only m2 qualifies, because m1 is the user's own message and m4 arrived in the open
        // topic.
        assertEquals("Bob: hello", dao.getNotificationMessageDao().loadAll().get(0).getMessage());
    }

    @Test
    public void keepsTheTextOfATopicWithNotificationsOffButShowsNothing() throws Exception {
        MqttMessageHandler handler = handler(false);
        handler.handleMessage(message("image", "m1", "bob", "attachmentId", "a1", "url", "http://localhost/a1.jpg",
                "width", "10", "height", "10"));
        // Idling lets any work the handler posted to the main thread run before the check that
        // nothing is shown.
        shadowOf(Looper.getMainLooper()).idle();

        DaoManager dao = DaoManager.getInstance(app);
        assertEquals("image", dao.getMessageEntityDao().loadAll().get(0).getType());
        // Even with notifications off, the image is summarised as "Bob sent an image" in the
        // notification table, but no system notification is posted.
        assertEquals("Bob sent an image", dao.getNotificationMessageDao().loadAll().get(0).getMessage());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void asksTheServiceToSubscribeWhenTheUserIsAddedAndToUnsubscribeWhenKicked() throws Exception {
        MqttMessageHandler handler = handler(true);
        final List<Bundle> sent = new ArrayList<Bundle>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getExtras());
            }
        }, new IntentFilter(ChatService.ACTION_MESSAGE));
        // The add_user naming "me" asks the service to subscribe to the topic's pathSub.
        handler.handleMessage(message("add_user", "m1", "olga", "userId", "me"));
        // Kicking "me" asks the service to unsubscribe, passing both the pathSub and the topic id.
        handler.handleMessage(message("kick_user", "m2", "olga", "userId", "me"));
        // A kick of another user sends no broadcast.
        handler.handleMessage(message("kick_user", "m3", "olga", "userId", "bob"));
        shadowOf(Looper.getMainLooper()).idle();

        // These broadcasts were delivered when the main looper was idled above.
        assertEquals(2, sent.size());
        assertEquals(ChatService.MSG_SUBSCRIBE, sent.get(0).getInt("msgtype"));
        assertEquals("chat/t1", sent.get(0).getString("arg1"));
        assertEquals(ChatService.MSG_UNSUBSCRIBE, sent.get(1).getInt("msgtype"));
        assertEquals("chat/t1", sent.get(1).getString("arg1"));
        assertEquals("t1", sent.get(1).getString("arg2"));
        // only the kick of another player is kept
        MessageEntity kept = DaoManager.getInstance(app).getMessageEntityDao().loadAll().get(0);
        assertEquals("kick_user", kept.getType());
        assertEquals(1, DaoManager.getInstance(app).getMessageEntityDao().count());
        // in the topic's history
        assertEquals("kick_user", ConversationManager.getInstance(app).getCachedChatHistory("t1", 0).get(0).getType());
    }

    @Test
    public void showsTheTopicsPictureInTheNotification() throws Exception {
        // Port 0 lets the system pick a free port. The server answers every path with a 200 by 200
        // PNG.
        HttpServer pictures = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        pictures.createContext("/", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        try {
            MqttMessageHandler handler = handler(true);
            // a picture URL with a query, whose Base64 holds a '/'
            String picture = "http://localhost:" + pictures.getAddress().getPort() + "/knights.png?v=1";
            // Each pass adds one more underscore after "/knights", which changes the encoded
            // bytes, until the URL's Base64 contains '/'.
            while (!Base64.encodeToString(picture.getBytes(), Base64.DEFAULT).contains("/")) {
                picture = picture.replace("/knights", "/knights_");
            }
            TopicEntity topic = ConversationManager.getInstance(app).getTopicEntityById("t1");
            topic.setImage(picture);
            // The picture URL is written straight to the stored topic row, the only place the
            // handler can find it.
            DaoManager.getInstance(app).getTopicEntityDao().update(topic);
            handler.handleMessage(message("text", "m1", "bob"));

            final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Backends.waitUntil(() -> shadowOf(notifications).size() == 1);
            // A non-null large icon shows that the picture at that URL was fetched and used.
            assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getLargeIcon());
        } finally {
            // The server is stopped with no delay in every case, including a failed wait.
            pictures.stop(0);
        }
    }
}
