/*
 * Holds one clan's fields. Each setter writes one field, and several getters expose the same field
 * under the names the adapters use. Counts stay 0 and strings null until set.
 */
package com.torderio.android.core.model;

/**
 * A clan as the clan lists show it. The adapters read some values under other names: the image
 * is getImageUrl, getAvatarUrl or getAvatar, the level getVipLevel, the member total
 * getMemberCount, and the user's membership ("memberStatus") getJoinStatus.
 */
public class ClanItem {

    private String clanId;
    private String name;
    /**
     * Sits behind getImageUrl, getAvatarUrl and getAvatar alike; cover is a separate field.
     */
    private String image;
    private String cover;
    /**
     * status and memberStatus are separate fields. getStatus reads the first; getMemberStatus and
     * getJoinStatus read the second.
     */
    private String status;
    private String memberStatus;
    private String role;
    private String creatorId;
    /**
     * Kept as a String; nothing here parses it.
     */
    private String timestamp;
    /**
     * Written by setLevel but read through getVipLevel; only the name differs, the value is the
     * same.
     */
    private int level;
    /**
     * Read through getMemberCount and written through setTotalMember.
     */
    private int totalMember;
    private int totalPost;
    private int totalComment;
    private int totalTip;

    public String getClanId() {
        return clanId;
    }

    public void setClanId(String clanId) {
        this.clanId = clanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return image;
    }

    public String getAvatarUrl() {
        return image;
    }

    public String getAvatar() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemberStatus() {
        return memberStatus;
    }

    /**
     * Returns the same value as getMemberStatus.
     */
    public String getJoinStatus() {
        return memberStatus;
    }

    public void setMemberStatus(String memberStatus) {
        this.memberStatus = memberStatus;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getVipLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getMemberCount() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
    }

    public void setTotalPost(int totalPost) {
        this.totalPost = totalPost;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    public void setTotalTip(int totalTip) {
        this.totalTip = totalTip;
    }
}
