/*
 * Runs ChatService end to end against Backends, a per-test server with an MQTT broker. Accounts
 * and a direct chat are created on the server, RunningChat starts the service in the Robolectric
 * app, and each test drives the service through broker clients, connectivity broadcasts and app
 * broadcasts. Service state is read through chat.service and stored messages through the DAO
 * singletons. App broadcasts are handled only when the main looper is idled, while broker
 * callbacks run on other threads, so results are awaited with Backends.waitUntil.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torderio.android.Backends;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.MessageEntityDao;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    private Backends backends;
    /**
     * Every test must assign chat, because tearDown stops it before stopping the backends.
     */
    private RunningChat chat;

    @Before
    public void setUp() throws Exception {
        backends = Backends.start();
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        backends.stop();
    }

    @Test
    public void connectsSubscribesSaysItIsOnlineAndReconnectsAfterALostConnection() throws Exception {
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        String direct = backends.server.chat.openDirectChat("ann", "bob");
        // A copy-on-write list is used because the watcher's callback adds entries from the MQTT
        // client's thread while the test thread reads them.
        final List<String> presence = new CopyOnWriteArrayList<String>();
        MqttClient watcher = new MqttClient("tcp://localhost:" + backends.brokerPort, "watcher", new MemoryPersistence());
        watcher.connect();
        // "presence/+" matches one level below presence, so the watcher hears every user's
        // presence message.
        watcher.subscribe("presence/+", (topic, message) -> presence.add(new String(message.getPayload(), StandardCharsets.UTF_8)));

        chat = RunningChat.start(backends, account, direct);
        // The first message is the service's "online" announcement, and it carries the service's
        // user id.
        Backends.waitUntil(() -> presence.size() == 1);
        assertTrue(presence.get(0).contains("\"online\""));
        assertTrue(presence.get(0).contains(chat.userId));

        // another client under the service's client id takes the connection over
        final ChatService service = chat.service.get();
        // Under MQTT, a broker closes the older connection when a new one connects with the same
        // client id. The service therefore loses its link without disconnecting itself.
        MqttClient intruder = new MqttClient("tcp://localhost:" + backends.brokerPort, service.mqttClient.getClientId(),
                new MemoryPersistence());
        intruder.connect();
        // the broker publishes the lost connection's will, then the service is back online
        Backends.waitUntil(() -> !intruder.isConnected() && service.isMqttConnected()
                && service.subscribedTopics.contains("chat/" + direct) && presence.size() == 3);
        // Presence now reads online, then offline from the broker-published will, then online
        // again. The intruder ends disconnected because the service reconnected under the same
        // client id.
        assertTrue(presence.get(1).contains("\"offline\"") && presence.get(2).contains("\"online\""));
        watcher.disconnect();
    }

    @Test
    public void refetchesTheHistoryOfTheNewestTopicsWhenConnectivityReturns() throws Exception {
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        String direct = backends.server.chat.openDirectChat("ann", "bob");
        // a message of before the service ran, which it never heard, then one it hears
        RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "are you there?"));
        chat = RunningChat.start(backends, account, direct);
        RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "hello"));
        final MessageEntityDao messages = DaoManager.getInstance(chat.app).getMessageEntityDao();
        Backends.waitUntil(() -> messages.count() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) chat.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the service drop
        // its MQTT client. Idling the main looper delivers the broadcast before the null check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        chat.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(chat.service.get().mqttClient);
        // The saved network is restored and the broadcast is sent again. After that, the missed
        // message appears in the table.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        chat.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Backends.waitUntil(() -> messages.count() == 2);
        TopicEntity topic = ConversationManager.getInstance(chat.app).getTopicEntityById(direct);
        // Ordered by Id, the older message comes first, so the refetched history is not simply
        // appended after "hello". The topic's last message is still the newest text.
        assertEquals("are you there?", messages.queryBuilder().orderAsc(MessageEntityDao.Properties.Id).list().get(0).getText());
        assertEquals("hello", topic.getLastMessage());
        // The MQTT connection is also restored after connectivity returns.
        Backends.waitUntil(() -> chat.service.get().isMqttConnected());
    }

    @Test
    public void keepsAMessageThatFailedToSendWhenTheHistoryIsRefetched() throws Exception {
        String account = backends.gameAccount("ann");
        backends.gameAccount("bob");
        String direct = backends.server.chat.openDirectChat("ann", "bob");
        chat = RunningChat.start(backends, account, direct);
        RunningChat.publish(backends, direct, RunningChat.text(direct, "Bob", "hello"));
        final MessageEntityDao messages = DaoManager.getInstance(chat.app).getMessageEntityDao();
        Backends.waitUntil(() -> messages.count() == 1);
        final ConversationManager conversations = ConversationManager.getInstance(chat.app);
        TextMessage unsent = new TextMessage();
        unsent.setType("text");
        unsent.setMessageId("unsent");
        unsent.setText("see you");
        // This row exists only locally, with status 2, and is not in the server's history.
        conversations.addMessageToDB(unsent, 2, direct);

        // The wait needs both the server's "hello" as last message and two rows. This shows the
        // refetch keeps a local row the server never had.
        conversations.syncMessages();
        Backends.waitUntil(() -> "hello".equals(conversations.getTopicEntityById(direct).getLastMessage())
                && messages.count() == 2);
        // The kept row also keeps its status 2.
        assertEquals(2, conversations.getMessageEntityById("unsent").getStatus());
    }

    @Test
    public void answersAnotherGameAndHandsItsTopicsOverWhenAnotherGameRunsTheService() throws Exception {
        // The chat starts without a direct chat, so the service's only topic is the user's own
        // "user/<id>", as the hand-over below shows.
        chat = RunningChat.start(backends, backends.gameAccount("ann"));
        ChatService service = chat.service.get();
        final List<Intent> sent = new ArrayList<Intent>();
        BroadcastReceiver otherGame = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(new Intent(intent));
            }
        };
        // The receiver listens for both actions the service sends to other games.
        IntentFilter replies = new IntentFilter("com.torderio.android.services.running");
        replies.addAction("com.torderio.android.services.subscribe");
        chat.app.registerReceiver(otherGame, replies);
        // A check that names another package is answered with a running reply carrying isRunning
        // true and this app's package name. The service keeps running.
        chat.app.sendBroadcast(new Intent("com.torderio.android.check.otherservices").putExtra("packageName", "com.other.game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.torderio.android.services.running", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("isRunning", false));
        assertEquals(chat.app.getPackageName(), sent.get(0).getStringExtra("packageName"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // When another game reports that it runs the service, this service stops itself and drops
        // MQTT. It then sends its topics in a subscribe broadcast.
        chat.app.sendBroadcast(new Intent("com.torderio.android.services.running").putExtra("isRunning", true)
                .putExtra("packageName", "com.other.game"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.isMqttConnected());
        // The hand-over is the last broadcast received.
        Intent handOver = sent.get(sent.size() - 1);
        assertEquals("com.torderio.android.services.subscribe", handOver.getAction());
        assertEquals(Arrays.asList("user/" + chat.userId), handOver.getStringArrayListExtra("subscribeTopics"));
    }

    @Test
    public void answersACheckThatNamesNoGameAndPassesOverAHandOverWithNoTopics() throws Exception {
        chat = RunningChat.start(backends, backends.gameAccount("ann"));
        final List<Intent> sent = new ArrayList<Intent>();
        chat.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(new Intent(intent));
            }
        }, new IntentFilter("com.torderio.android.services.running"));
        // A check with no packageName is still answered. A subscribe broadcast with no topic list
        // leaves this service connected.
        chat.app.sendBroadcast(new Intent("com.torderio.android.check.otherservices"));
        chat.app.sendBroadcast(new Intent("com.torderio.android.services.subscribe"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the running action is registered here, so the first entry is the reply to the
        // check.
        assertEquals(chat.app.getPackageName(), sent.get(0).getStringExtra("packageName"));
        assertTrue(chat.service.get().isMqttConnected());
    }
}
