/*
 * Row object for TOPIC_ENTITY holding a topic's identity, display fields, creator, game and alias
 * details, its last message and per-topic flags. TopicEntityDao copies every field to and from the
 * table in declaration order. The class does no validation, and every reference field may be null.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table TOPIC_ENTITY.
 */
public class TopicEntity {

    /**
     * Nullable so that a new object can be inserted without a key; SQLite then assigns the row id.
     */
    private Long id;
    /**
     * Stored as text and, unlike id, not a key. The table puts no UNIQUE constraint on it, so two
     * rows can carry the same value.
     */
    private String topicId;
    private String name;
    private String image;
    private String type;
    private String subType;
    private String pathSub;
    private String pathPub;
    private String creatorId;
    private String creatorName;
    private String creatorAvatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String gamePackageName;
    private String aliasId;
    private String aliasName;
    private String aliasAvatar;
    private String lastMessage;
    /**
     * Kept as a String, so the TIME column is TEXT and any SQL ordering by it compares text, not
     * numbers or dates.
     */
    private String time;
    /**
     * The three primitive fields start as false, false and 0 on a new object. They map to NOT NULL
     * integer columns, so they are always written even when never set.
     */
    private boolean notification;
    /**
     * Stored as 1 or 0 in the UNREAD column; reading treats any nonzero value as true.
     */
    private boolean unread;
    /**
     * Not range-checked; the value set here is written to the table as is.
     */
    private int qos;

    public TopicEntity() {
    }

    public Long getId() {
        return id;
    }

    /**
     * TopicEntityDao calls this after insert with the assigned row id. An id set by hand before
     * insert is bound as the row key instead of letting SQLite choose one.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getPathSub() {
        return pathSub;
    }

    public void setPathSub(String pathSub) {
        this.pathSub = pathSub;
    }

    public String getPathPub() {
        return pathPub;
    }

    public void setPathPub(String pathPub) {
        this.pathPub = pathPub;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public boolean getUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

}
