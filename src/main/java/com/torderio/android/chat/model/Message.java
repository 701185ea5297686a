/*
 * Carries the fields every chat message shares (sender by user id, alias id and name, kind, time
 * and delivery state) as plain getters and setters with no checks; StickerMessage extends it with
 * the sticker it shows.
 */
package com.torderio.android.chat.model;

/**
 * One chat message as the conversation shows it. type is "text", "image", "sticky", "voice",
 * "add_user" or "kick_user"; timestamp is an ISO date; status is 0 sent or received, 1 sending,
 * 2 failed.
 */
public class Message {

    private String messageId;
    private String type;
    /**
     * Kept as the ISO text itself; nothing here parses it or checks its format.
     */
    private String timestamp;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    private String fromUserAvatar;
    /**
     * setStatus accepts any int; only 0, 1 and 2 have the meanings listed above.
     */
    private int status;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
