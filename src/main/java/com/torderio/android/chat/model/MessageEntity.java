/*
 * Stores one message as a row of MESSAGE_ENTITY: the shared message fields plus text, text colour,
 * image size, length, and attachment and sticker references, so one flat row can hold any message
 * kind. MessageEntityDao copies each field to and from its column. id is the row key; it stays
 * null until the first insert, when the DAO writes the new row id back.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table MESSAGE_ENTITY.
 */
public class MessageEntity {

    /**
     * Boxed so null can mean not yet stored; the other numbers are primitives mapped to NOT NULL
     * columns, so they read 0 when never set.
     */
    private Long id;
    /**
     * A numeric topic key, unlike the text topicId of Notification.
     */
    private long topicId;
    private String messageId;
    private String type;
    private String text;
    private String textColor;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    private String timestamp;
    private int status;
    private int width;
    private int height;
    /**
     * A long, so a value past Integer.MAX_VALUE (2147483647) survives the round trip through the
     * INTEGER column.
     */
    private long length;
    /**
     * The attachment strings and stickerId map to nullable TEXT columns; a null here is written as
     * SQL NULL and read back as null.
     */
    private String attachmentId;
    private String attachmentUrl;
    private String attachmentThumb;
    private String stickerId;

    /**
     * Empty constructor used by MessageEntityDao.readEntity, which then fills every field from the
     * cursor.
     */
    public MessageEntity() {
    }

    public Long getId() {
        return id;
    }

    /**
     * Called by the DAO with the row id after an insert. An id set by hand is bound on insert, so
     * the row is stored under that key instead of a generated one.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getAttachmentThumb() {
        return attachmentThumb;
    }

    public void setAttachmentThumb(String attachmentThumb) {
        this.attachmentThumb = attachmentThumb;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

}
