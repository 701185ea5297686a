/*
 * Starts the SDK through its sample host for a game account, then runs the chat service the way
 * Android would. It takes the service intent the SDK queued, then drives ChatService through
 * create and startCommand. The constructor first clears the DaoManager and ConversationManager
 * singletons. It then waits for the queued service start, can fit a boot broadcast in between, and
 * blocks until the service's subscribedTopics hold every expected topic. Static helpers publish
 * from a separate MQTT client and build another player's text message JSON. Call stop when done,
 * so both the service and the host are destroyed.
 */
package com.torderio.android.chat.mqtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torderio.android.Backends;
import com.torderio.android.SampleActivity;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppSettings;
import com.torderio.android.core.util.AppUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The SDK started by its sample host for a game account, and the chat service that the SDK asks
 * Android to start, created and started as Android would, connected to the test's mosquitto.
 */
public final class RunningChat {

    public final Application app = RuntimeEnvironment.getApplication();
    public final String userId;
    public final ServiceController<ChatService> service;
    private final ActivityController<SampleActivity> host;

    /** The intent that started the service. */
    public final Intent serviceIntent;

    private RunningChat(Backends backends, String account, boolean afterBoot, String... topicIds) throws Exception {
        // The singletons keep the previous test's database.
        for (Class<?> singleton : new Class<?>[] {DaoManager.class, ConversationManager.class}) {
            // The field is static, so set(null, null) empties it and the next getInstance builds a
            // new instance. A class without a field named defaultInstance makes this throw
            // NoSuchFieldException.
            Field instance = singleton.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // setup() runs the host through its lifecycle up to resumed, and the SDK started there
        // queues the service start.
        host = Robolectric.buildActivity(SampleActivity.class,
                new Intent(app, SampleActivity.class).putExtra(SampleActivity.EXTRA_ACCOUNT, account)).setup();
        // Peeks rather than takes, so the intent stays queued for the boot branch or for
        // getNextStartedService below.
        Backends.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        if (afterBoot) {
            // the device restarts before the service runs
            shadowOf(app).getNextStartedService();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling the main looper lets the broadcast receivers run before the next queued
            // service is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        serviceIntent = shadowOf(app).getNextStartedService();
        // Flags 0 and startId 1 stand for a first, non-redelivered start.
        service = Robolectric.buildService(ChatService.class, serviceIntent).create().startCommand(0, 1);
        userId = AppSettings.getInstance().init(app).getUserId();
        // With userId "u1" and topicIds {"t1"}, paths become ["user/u1", "chat/t1"]; extra
        // subscriptions on the service do not stop the wait.
        List<String> paths = new ArrayList<String>();
        paths.add("user/" + userId);
        for (String topicId : topicIds) {
            paths.add("chat/" + topicId);
        }
        Backends.waitUntil(() -> service.get().subscribedTopics.containsAll(paths));
    }

    /**
     * Starts the SDK for the account (Backends.gameAccount) and waits until the service has
     * subscribed to the user's topic and to each given chat topic.
     */
    public static RunningChat start(Backends backends, String account, String... topicIds) throws Exception {
        // The backends argument is passed along and the given topics are awaited.
        return new RunningChat(backends, account, false, topicIds);
    }

    /** The same, with the device restarted after the SDK started and before the service ran. */
    public static RunningChat startAfterBoot(Backends backends, String account) throws Exception {
        // No chat topics are passed, so only the user's own topic is awaited.
        return new RunningChat(backends, account, true);
    }

    /** The chat screen, opened as the floating button's CHAT item opens it. */
    public TordeRioActivity openChat() {
        // showChat only queues an activity start; the test builds TordeRioActivity itself from
        // that intent, which getNextStartedActivity removes from the queue.
        TordeRioSDK.getInstance().showChat();
        return Robolectric.buildActivity(TordeRioActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    public boolean subscribed(String topicId) {
        // Takes the bare topic id; the "chat/" prefix is added here.
        return service.get().subscribedTopics.contains("chat/" + topicId);
    }

    /** Publishes to a chat topic as another player's app does. */
    public static void publish(Backends backends, String topicId, String payload) throws Exception {
        // Each call connects a client with the fixed id "other-player" and then disconnects it.
        // Calls must therefore not overlap, since a broker lets a second connection with the same
        // id replace the first.
        MqttClient otherPlayer = new MqttClient("tcp://localhost:" + backends.brokerPort, "other-player",
                new MemoryPersistence());
        otherPlayer.connect();
        // QoS 1 and not retained, so only clients already subscribed receive it.
        otherPlayer.publish("chat/" + topicId, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        otherPlayer.disconnect();
        otherPlayer.close();
    }

    /** A text message of another player to a topic, as the player's app sends it. */
    public static String text(String topicId, String fullname, String text) {
        TextMessage message = new TextMessage();
        message.setText(text);
        // The sender id is derived from the name; "Player X" gives "id-Player X".
        message.setFromUserId("id-" + fullname);
        message.setFromUserName(fullname);
        // A fresh ObjectId makes every call a distinct message, even with equal text.
        message.setMessageId(new ObjectId().toHexString());
        message.setTimestamp(AppUtils.formatIsoDate(System.currentTimeMillis()));
        return MessageJson.buildTextMessage(message, topicId, false);
    }

    public void stop() throws Exception {
        // The service is destroyed before the host that started it.
        service.destroy();
        host.destroy();
    }
}
