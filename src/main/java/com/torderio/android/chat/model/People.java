/*
 * Holds a topic member's identity, display name, avatar, level and VIP level as plain fields for
 * the member list.
 */
package com.torderio.android.chat.model;

/**
 * A member of a chat topic as the member list shows it. A member has either an aliasId or a
 * userId.
 */
public class People {

    private String userId;
    private String aliasId;
    private String name;
    private String avatar;
    /**
     * Stored and returned as given; no range is checked.
     */
    private int level;
    private int vip;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** The users reply carries no VIP level, so it stays 0. */
    public int getVip() {
        return vip;
    }
}
