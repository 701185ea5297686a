/*
 * Checks the JSON that MessageJson builds for outgoing messages, and its message id generator.
 * Each build method takes a filled message, a topic id and an anonymous flag and returns a string.
 * The tests parse that string back and check the MESSAGE envelope, the sender block and each
 * kind's own fields, in both sender modes.
 */
package com.torderio.android.chat.mqtt;

import static org.junit.Assert.*;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageJsonTest {

    private static <T extends Message> T sent(T message) {
        // Every payload gets the same id, timestamp and sender, so only the kind-specific fields
        // differ between payloads.
        message.setMessageId("5f0c1a2b3c4d5e6f70819203");
        message.setTimestamp("2024-05-01T10:00:00.000Z");
        message.setFromUserId("u1");
        message.setFromAliasId("a1");
        message.setFromUserName("Ann");
        return message;
    }

    /** The four payloads, text, sticker, voice and image, as ConversationFragment publishes them. */
    private static JSONObject[] payloads(boolean anonymous) throws Exception {
        TextMessage text = sent(new TextMessage());
        text.setText("hi");
        text.setTextColor("ff0000");
        VoiceMessage voice = sent(new VoiceMessage());
        voice.setLength(12);
        voice.setUrl("v.3gp");
        voice.setAttachmentId("att-v");
        ImageMessage image = sent(new ImageMessage());
        image.setThumb("t.jpg");
        image.setUrl("i.jpg");
        image.setAttachmentId("att-i");
        image.setWidth(640);
        image.setHeight(480);
        // The order text, sticker, voice, image must match the types array in the test below.
        return new JSONObject[] {
                new JSONObject(MessageJson.buildTextMessage(text, "topic-1", anonymous)),
                new JSONObject(MessageJson.buildStickerMessage(sent(new StickerMessage("e7")), "topic-1", anonymous)),
                new JSONObject(MessageJson.buildVoiceMessage(voice, "topic-1", anonymous)),
                new JSONObject(MessageJson.buildImageMessage(image, "topic-1", anonymous)) };
    }

    @Test
    public void eachKindIsWrappedInTheMessageEnvelopeWithItsOwnFieldsAndSender() throws Exception {
        // The sticker kind is written as "sticky", not "sticker".
        String[] types = { "text", "sticky", "voice", "image" };
        for (boolean anonymous : new boolean[] { true, false }) {
            JSONObject[] payloads = payloads(anonymous);
            for (int i = 0; i < payloads.length; i++) {
                // The outer object carries only the type MESSAGE. The message itself sits under
                // data, together with the topic id that was passed to the builder.
                assertEquals("MESSAGE", payloads[i].getString("type"));
                JSONObject data = payloads[i].getJSONObject("data");
                assertEquals(types[i], data.getString("type"));
                assertEquals("topic-1", data.getString("topicId"));
                assertEquals("5f0c1a2b3c4d5e6f70819203", data.getString("messageId"));
                assertEquals("2024-05-01T10:00:00.000Z", data.getString("timestamp"));
                JSONObject from = data.getJSONObject("from");
                assertEquals("Ann", from.getString("fullname"));
                // Anonymous senders go out by alias only, the others by user id only.
                assertEquals(anonymous ? "a1" : "u1", from.getString(anonymous ? "aliasId" : "userId"));
                // The id of the other mode is left out entirely rather than written empty. The
                // full name is sent in both modes.
                assertFalse(from.has(anonymous ? "userId" : "aliasId"));
            }
        }
        // The kind-specific fields are checked once, with anonymous off.
        JSONObject[] payloads = payloads(false);
        assertEquals("hi", payloads[0].getJSONObject("data").getString("text"));
        assertEquals("ff0000", payloads[0].getJSONObject("data").getString("textColor"));
        // The sticker id goes out under the key "emojiId".
        assertEquals("e7", payloads[1].getJSONObject("data").getString("emojiId"));
        JSONObject voice = payloads[2].getJSONObject("data");
        // Length, width and height are written as numbers, read back with getLong and getInt.
        assertEquals(12, voice.getLong("length"));
        assertEquals("att-v", voice.getString("attachmentId"));
        JSONObject image = payloads[3].getJSONObject("data");
        assertEquals("t.jpg", image.getString("thumb"));
        assertEquals("att-i", image.getString("attachmentId"));
        assertEquals(640, image.getInt("width"));
        assertEquals(480, image.getInt("height"));
    }

    @Test
    public void messageIdsAre24HexDigitsAndIncreasing() {
        // Any non-empty id compares greater than the starting value, so the first pass checks only
        // the format.
        String previous = "";
        for (int i = 0; i < 100; i++) {
            String id = MessageJson.newObjectId();
            assertTrue(id, id.matches("[0-9a-f]{24}"));
            // Compared as strings, each id must be greater than the one before. The 100 calls run
            // back to back, so ids made in quick succession must still increase.
            assertTrue(previous + " < " + id, id.compareTo(previous) > 0);
            previous = id;
        }
    }
}
