/*
 * Tests ConversationManager against the Robolectric app's database. Topics t1 and t2 are stored
 * before each test. Messages and member lists are then written through the manager and read back
 * as paged history, sync cursors and member lists. setUp clears both singletons before
 * getInstance, so every test starts on a new manager and a new DAO connection and depends only on
 * what it writes after that.
 */
package com.torderio.android.chat.dao;

import static org.junit.Assert.*;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {

    private ConversationManager manager;

    @Before
    public void setUp() throws Exception {
        // Each test has a fresh app: forget the singletons the last test made, as a new process would.
        for (Class<?> type : new Class<?>[] { DaoManager.class, ConversationManager.class }) {
            Field instance = type.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        manager = ConversationManager.getInstance(RuntimeEnvironment.getApplication());
        // Messages are attached by topic id, so the topics are stored first. The "unknown" message
        // in the first test shows that nothing is kept for a topic that was never added.
        manager.addTopicToDB(topic("t1"));
        manager.addTopicToDB(topic("t2"));
    }

    private static TopicEntity topic(String topicId) {
        TopicEntity topic = new TopicEntity();
        topic.setTopicId(topicId);
        topic.setPathPub("pub/" + topicId);
        return topic;
    }

    /**
     * Sets the fields every cached message carries, with the sender always u1. It returns the same
     * object typed as the caller's subclass, so the caller can go on to set kind-specific fields.
     */
    private static <T extends Message> T message(T message, String type, String messageId, String timestamp) {
        message.setType(type);
        message.setMessageId(messageId);
        message.setTimestamp(timestamp);
        message.setFromUserId("u1");
        return message;
    }

    private static TextMessage text(String type, String messageId, String timestamp) {
        TextMessage text = message(new TextMessage(), type, messageId, timestamp);
        text.setText("text of " + messageId);
        return text;
    }

    @Test
    public void historyComesBackPerTopicOldestFirstTwentyAtATime() {
        // As text, timestamps "T0" to "T24" sort T9 after T24. The expected m5 to m24 page
        // therefore shows that history follows insertion order, not the timestamp text.
        for (int i = 0; i < 25; i++) {
            manager.addMessageToDB(text("text", "m" + i, "T" + i), 0, "t1");
        }
        // A second add with m3's id must neither add a row nor move m3 to the newest end. The
        // total stays 25 and m24 stays last.
        manager.addMessageToDB(text("text", "m3", "T99"), 0, "t1");
        manager.addMessageToDB(text("text", "other", "T0"), 0, "t2");
        manager.addMessageToDB(text("text", "lost", "T0"), 0, "unknown");
        // Offset 0 returns the 20 newest of the 25 messages, oldest first: m5 through m24.
        List<Message> newest = manager.getCachedChatHistory("t1", 0);
        assertEquals(20, newest.size());
        assertEquals("m5", newest.get(0).getMessageId());
        assertEquals("m24", newest.get(19).getMessageId());
        // Offset 20 skips those twenty and returns the remaining five, m0 to m4, again oldest
        // first.
        List<Message> older = manager.getCachedChatHistory("t1", 20);
        assertEquals(5, older.size());
        assertEquals("text of m0", ((TextMessage) older.get(0)).getText());
        assertEquals(1, manager.getCachedChatHistory("t2", 0).size());
        assertEquals("pub/t1", manager.getTopicById("t1").getPathPub());
        // Nothing was stored for the topic id that was never added.
        assertFalse(manager.checkMessageExists("lost"));
    }

    @Test
    public void eachKindOfMessageComesBackFromTheCacheWithItsFields() {
        // The second argument of addMessageToDB is the status, read back through getStatus: 1
        // here, 0 for the image, 2 for the voice message.
        manager.addMessageToDB(text("text", "m1", "T1"), 1, "t1");
        ImageMessage image = message(new ImageMessage(), "image", "m2", "T2");
        image.setUrl("i.jpg");
        image.setHeight(480);
        manager.addMessageToDB(image, 0, "t1");
        // Stickers are stored under type "sticky" and come back as StickerMessage with their
        // sticker id.
        manager.addMessageToDB(message(new StickerMessage("e1"), "sticky", "m3", "T3"), 0, "t1");
        VoiceMessage voice = message(new VoiceMessage(), "voice", "m4", "T4");
        voice.setUrl("v.3gp");
        voice.setLength(9);
        manager.addMessageToDB(voice, 2, "t1");
        manager.addMessageToDB(text("add_user", "m5", "T5"), 0, "t1");
        // The server may leave a notice's messageId out (JsonParser.parseMessages keeps it null).
        manager.addMessageToDB(text("kick_user", null, "T6"), 0, "t1");
        List<Message> history = manager.getCachedChatHistory("t1", 0);
        assertEquals(6, history.size());
        // text() never sets a color, yet the cached text message reports "000000".
        assertEquals("000000", ((TextMessage) history.get(0)).getTextColor());
        assertEquals(1, history.get(0).getStatus());
        ImageMessage cachedImage = (ImageMessage) history.get(1);
        assertEquals("i.jpg", cachedImage.getUrl());
        assertEquals(480, cachedImage.getHeight());
        assertEquals("e1", ((StickerMessage) history.get(2)).getStickerId());
        VoiceMessage cachedVoice = (VoiceMessage) history.get(3);
        assertEquals(9, cachedVoice.getLength());
        assertEquals(2, cachedVoice.getStatus());
        // Notices such as add_user come back as TextMessage and keep both their type and their
        // text.
        assertEquals("text of m5", ((TextMessage) history.get(4)).getText());
        assertEquals("add_user", history.get(4).getType());
        // The kick_user notice with a null messageId is still stored, which makes six rows.
        assertEquals("kick_user", history.get(5).getType());
    }

    @Test
    public void sendStatusUpdatesMoveTheSyncCursorToTheNewestDeliveredMessage() {
        // With no messages in t1, the cursor is the empty string, not null.
        assertEquals("", manager.getAfterMessageId("t1"));
        manager.addMessageToDB(text("text", "m1", "2024-05-01T10:00:00.000Z"), 0, "t1");
        // m2 has status 1 and a timestamp without the fraction and zone suffix the others carry.
        // m3 is later than m1.
        manager.addMessageToDB(text("text", "m2", "2024-05-01T10:05:00"), 1, "t1");
        manager.addMessageToDB(text("text", "m3", "2024-05-01T10:02:00.000Z"), 0, "t1");
        // m2 is the newest, but its status 1 keeps it out, so the newest status-0 message, m3,
        // becomes the cursor.
        assertEquals("m3", manager.getAfterMessageId("t1"));
        // Once m2 has status 0 it counts, and as the newest message it becomes the cursor.
        manager.updateMessage("m2", 0);
        assertEquals("m2", manager.getAfterMessageId("t1"));
        // Deleting m2 returns the cursor to m3 and removes the row from the history.
        manager.deleteMessage("m2");
        assertEquals("m3", manager.getAfterMessageId("t1"));
        assertEquals(2, manager.getCachedChatHistory("t1", 0).size());
    }

    private static List<UserEntity> member(String userId) {
        UserEntity member = new UserEntity();
        member.setUserId(userId);
        return Collections.singletonList(member);
    }

    @Test
    public void aTopicNotCachedYetHasNoHistoryAndAMemberLeavesOnlyTheTopicTheyAreRemovedFrom() {
        // A topic with nothing stored gives an empty list, not null.
        assertTrue(manager.getCachedChatHistory("t3", 0).isEmpty());
        manager.saveTopicUserList("t1", member("u1"));
        manager.saveTopicUserList("t2", member("u1"));
        // Removing u1 from t2 leaves t1's member list untouched.
        manager.removeUser(member("u1").get(0), "t2");
        assertEquals(1, manager.getTopicUserList("t1").size());
        assertTrue(manager.getTopicUserList("t2").isEmpty());
    }
}
