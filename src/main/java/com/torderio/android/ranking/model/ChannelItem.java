/*
 * Data holder for one leaderboard or channel; AvatarListAdapter reads only getTitle and
 * getImageUrl. Several setters write the same fields: setLeaderboardId writes id, setName writes
 * title and setImage writes imageUrl, so whichever setter ran last wins. pointUnit, submitType and
 * totalPlayer have setters only.
 */
package com.torderio.android.ranking.model;

public final class ChannelItem {

	private String id;
	private String title;
	private String imageUrl;
	private String linkUrl;
	private String summary;
	private String extra;
	private int order;
	/**
	 * The array is stored as given, without a copy.
	 */
	private int[] childIds;
	private String pointType;
	private String pointUnit;
	private String submitType;
	private int totalPlayer;

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	private String getLinkUrl() {
		return linkUrl;
	}

	public final void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public final String getSummary() {
		return summary;
	}

	public final void setSummary(String summary) {
		this.summary = summary;
	}

	private String getExtra() {
		return extra;
	}

	public final void setExtra(String extra) {
		this.extra = extra;
	}

	private int getOrder() {
		return order;
	}

	public final void setOrder(int order) {
		this.order = order;
	}

	private int[] getChildIds() {
		return childIds;
	}

	private void setChildIds(int[] childIds) {
		this.childIds = childIds;
	}


	/**
	 * Returns the same field as getId; there is no separate leaderboard id.
	 */
	public final String getLeaderboardId() {
		return id;
	}

	public final void setLeaderboardId(String leaderboardId) {
		this.id = leaderboardId;
	}

	/**
	 * AvatarListAdapter shows getTitle and getImageUrl, so the board's name and image are kept there.
	 */
	public final void setName(String name) {
		this.title = name;
	}

	/**
	 * Writes the same field as setImageUrl, so getImageUrl returns this value.
	 */
	public final void setImage(String image) {
		this.imageUrl = image;
	}

	public final String getPointType() {
		return pointType;
	}

	public final void setPointType(String pointType) {
		this.pointType = pointType;
	}

	public final void setPointUnit(String pointUnit) {
		this.pointUnit = pointUnit;
	}

	public final void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public final void setTotalPlayer(int totalPlayer) {
		this.totalPlayer = totalPlayer;
	}
}
