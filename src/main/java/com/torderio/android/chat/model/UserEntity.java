/*
 * Row object for USER_ENTITY, copied field by field by UserEntityDao. It holds a user's ids,
 * avatar, display name, role and level, and checks none of them.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table USER_ENTITY.
 */
public class UserEntity {

    /**
     * Null until insert, when the DAO writes the SQLite row id back.
     */
    private Long id;
    /**
     * A primitive long, unlike the String topicId of TopicEntity. Its column is NOT NULL, and an
     * unset value is stored as 0.
     */
    private long topicId;
    private String userId;
    private String aliasId;
    private String avatar;
    private String displayName;
    private String role;
    /**
     * Defaults to 0 and is always written, even if never set.
     */
    private int level;

    public UserEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
