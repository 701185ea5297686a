/*
 * Builds JSON strings for outgoing chat messages of four kinds, each shaped as an outer object
 * with type MESSAGE and a data object. Each builder puts the fields specific to its kind, a type
 * tag (text, sticky, voice or image), a from object naming the sender, the topic id and the
 * message id. The builders are static and share no state, so they can be called in any order.
 * newObjectId supplies a hex id from ObjectId, separate from the builders.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.ObjectId;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageJson {

    /**
     * Returns the serialized JSON for a text message; if a JSONException is thrown, its stack
     * trace is printed and the fields put before it are still returned.
     */
    public static String buildTextMessage(TextMessage textMessage, String topicId, boolean isEnableAnonymous) {
        JSONObject object = new JSONObject();
        try {
            // The outer type is the same for every kind; the kind itself is told by data.type.
            object.put("type", "MESSAGE");

            JSONObject dataObj = new JSONObject();
            // With org.json on Android, putting a null value removes the key, so a null getter
            // result leaves that field out of the payload.
            dataObj.put("text", textMessage.getText());
            dataObj.put("textColor", textMessage.getTextColor());
            dataObj.put("timestamp", textMessage.getTimestamp());
            dataObj.put("type", "text");

            JSONObject fromObj = new JSONObject();
            // Only one sender key is written: with anonymity on, from holds aliasId and fullname;
            // with it off, userId and fullname, never both ids.
            if (isEnableAnonymous) {
                fromObj.put("aliasId", textMessage.getFromAliasId());
            } else {
                fromObj.put("userId", textMessage.getFromUserId());
            }
            fromObj.put("fullname", textMessage.getFromUserName());

            dataObj.put("from", fromObj);
            dataObj.put("topicId", topicId);
            dataObj.put("messageId", textMessage.getMessageId());

            object.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Same shape as the text payload, but the sticker id goes under the key emojiId and the type
     * tag is sticky.
     */
    public static String buildStickerMessage(StickerMessage stickerMessage, String topicId, boolean isEnableAnonymous) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "MESSAGE");

            JSONObject dataObj = new JSONObject();
            // The key here is emojiId even though the value comes from getStickerId.
            dataObj.put("emojiId", stickerMessage.getStickerId());
            dataObj.put("timestamp", stickerMessage.getTimestamp());
            dataObj.put("type", "sticky");

            JSONObject fromObj = new JSONObject();
            if (isEnableAnonymous) {
                fromObj.put("aliasId", stickerMessage.getFromAliasId());
            } else {
                fromObj.put("userId", stickerMessage.getFromUserId());
            }
            fromObj.put("fullname", stickerMessage.getFromUserName());

            dataObj.put("from", fromObj);
            dataObj.put("topicId", topicId);
            dataObj.put("messageId", stickerMessage.getMessageId());

            object.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Voice payload carries length, url and attachmentId in place of text fields; sender, topic
     * and message id follow the same pattern.
     */
    public static String buildVoiceMessage(VoiceMessage voiceMessage, String topicId, boolean isEnableAnonymous) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "MESSAGE");

            JSONObject dataObj = new JSONObject();
            dataObj.put("length", voiceMessage.getLength());
            dataObj.put("url", voiceMessage.getUrl());
            dataObj.put("attachmentId", voiceMessage.getAttachmentId());
            dataObj.put("timestamp", voiceMessage.getTimestamp());
            dataObj.put("type", "voice");

            JSONObject fromObj = new JSONObject();
            if (isEnableAnonymous) {
                fromObj.put("aliasId", voiceMessage.getFromAliasId());
            } else {
                fromObj.put("userId", voiceMessage.getFromUserId());
            }
            fromObj.put("fullname", voiceMessage.getFromUserName());

            dataObj.put("from", fromObj);
            dataObj.put("topicId", topicId);
            dataObj.put("messageId", voiceMessage.getMessageId());

            object.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Image payload carries thumb, url, attachmentId, width and height, plus the usual timestamp,
     * sender, topic and message id.
     */
    public static String buildImageMessage(ImageMessage imageMessage, String topicId, boolean isEnableAnonymous) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", "MESSAGE");

            JSONObject dataObj = new JSONObject();
            dataObj.put("thumb", imageMessage.getThumb());
            dataObj.put("url", imageMessage.getUrl());
            dataObj.put("attachmentId", imageMessage.getAttachmentId());
            dataObj.put("width", imageMessage.getWidth());
            dataObj.put("height", imageMessage.getHeight());
            dataObj.put("timestamp", imageMessage.getTimestamp());
            dataObj.put("type", "image");

            JSONObject fromObj = new JSONObject();
            if (isEnableAnonymous) {
                fromObj.put("aliasId", imageMessage.getFromAliasId());
            } else {
                fromObj.put("userId", imageMessage.getFromUserId());
            }
            fromObj.put("fullname", imageMessage.getFromUserName());

            dataObj.put("from", fromObj);
            dataObj.put("topicId", topicId);
            dataObj.put("messageId", imageMessage.getMessageId());

            object.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * Returns the hex string form of a newly created ObjectId.
     */
    public static String newObjectId() {
        ObjectId objectId = new ObjectId();
        return objectId.toHexString();
    }

}
