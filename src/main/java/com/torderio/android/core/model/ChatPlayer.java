/*
 * Holds one player's fields, filled by setters and read by the adapters. Some getters expose one
 * field under several names. Numbers stay 0, flags false and strings null until a setter runs.
 */
package com.torderio.android.core.model;

/**
 * A player as the player lists and the home profile show it. The adapters read some values under
 * other names: getId is the user id, getAvatarUrl and getImageUrl the avatar, getName the full
 * name, getFollowerCount the follower total; setDefaultAlias sets the display name.
 */
public class ChatPlayer {

    /**
     * Read by both getUserId and getId.
     */
    private String userId;
    private String aliasId;
    /**
     * Kept as a String, not a number.
     */
    private String aliasNum;
    /**
     * Sits behind getAvatar, getAvatarUrl and getImageUrl, so one setAvatar call changes all
     * three.
     */
    private String avatar;
    /**
     * Written by setFullName and setFullname alike, and read by getFullName and getName.
     */
    private String fullName;
    /**
     * Written by both setDisplayName and setDefaultAlias; whichever runs last wins.
     */
    private String displayName;
    private String useAlias;
    private String clanId;
    private String relation;
    private int level;
    /**
     * Separate from level; neither getter derives one from the other.
     */
    private int vipLevel;
    /**
     * Read through getFollowerCount and written through setTotalFollower.
     */
    private int totalFollower;
    /**
     * isFollowed reads only this field; setFollowedMe writes the separate followedMe field.
     */
    private boolean followed;
    private boolean followedMe;

    public String getUserId() {
        return userId;
    }

    public String getId() {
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

    public void setAliasNum(String aliasNum) {
        this.aliasNum = aliasNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarUrl() {
        return avatar;
    }

    public String getImageUrl() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getFullName() {
        return fullName;
    }

    public String getName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFullname(String fullName) {
        // Delegates so that the two spellings cannot drift apart in what they store.
        setFullName(fullName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The server's "defaultAlias" is the name the profile shows. */
    public void setDefaultAlias(String defaultAlias) {
        setDisplayName(defaultAlias);
    }

    public void setUseAlias(String useAlias) {
        this.useAlias = useAlias;
    }

    /** Empty unless the player belongs to a clan; no reply sets it yet. */
    public String getClanId() {
        return clanId;
    }

    /** Empty unless a relation to the current user is known; no reply sets it yet. */
    public String getRelation() {
        return relation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getFollowerCount() {
        return totalFollower;
    }

    public void setTotalFollower(int totalFollower) {
        this.totalFollower = totalFollower;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setFollowedMe(boolean followedMe) {
        this.followedMe = followedMe;
    }
}
