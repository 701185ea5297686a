/*
 * Starts the chat backends and a chat launched as it would be after a device boot. It then checks
 * that the intent targets ChatService with ACTION_START and that the service reached the MQTT
 * broker. The finally block stops the chat before its backends.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.*;

import com.torderio.android.Backends;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteBroadcastReceiverTest {

    @Test
    public void startsTheChatServiceAfterTheDeviceBoots() throws Exception {
        Backends backends = Backends.start();
        RunningChat chat = RunningChat.startAfterBoot(backends, backends.gameAccount("ann"));
        try {
            assertEquals(ChatService.class.getName(), chat.serviceIntent.getComponent().getClassName());
            assertEquals(ChatService.ACTION_START, chat.serviceIntent.getAction());
            assertTrue(chat.service.get().isMqttConnected());
        } finally {
            chat.stop();
            backends.stop();
        }
    }
}
