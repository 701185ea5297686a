package com.torderio.android.ranking.model;

/**
 * Data holder for one ranking row. RankingAdapter shows avatarUrl as the name text and loads
 * subtitle as the image URL. The name field has only a private getter.
 */
public final class RankingEntry {

	private String id;
	private String title;
	private String name;
	private String avatarUrl;
	private String subtitle;
	private int points;
	private int rank;
	private String aliasId;
	private String aliasNum;
	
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
	
	private String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getAvatarUrl() {
		return avatarUrl;
	}
	
	/**
	 * The parameter name differs from the field; the value is stored in avatarUrl.
	 */
	public final void setAvatarUrl(String imageUrl) {
		this.avatarUrl = imageUrl;
	}
	
	public final String getSubtitle() {
		return subtitle;
	}
	
	public final void setSubtitle(String summary) {
		this.subtitle = summary;
	}
	
	public final int getPoints() {
		return points;
	}
	
	public final void setPoints(int credits) {
		this.points = credits;
	}
	
	public final int getRank() {
		return rank;
	}
	
	public final void setRank(int rank) {
		this.rank = rank;
	}
	

	public final String getUserId() {
		return id;
	}

	public final void setUserId(String userId) {
		this.id = userId;
	}

	public final String getAliasId() {
		return aliasId;
	}

	public final void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public final String getAliasNum() {
		return aliasNum;
	}

	public final void setAliasNum(String aliasNum) {
		this.aliasNum = aliasNum;
	}

	/**
	 * RankingAdapter shows getAvatarUrl as the name, so the full name is kept there.
	 */
	public final void setFullname(String fullname) {
		this.avatarUrl = fullname;
	}

	/**
	 * RankingAdapter loads getSubtitle as the image URL, so the avatar is kept there.
	 */
	public final void setAvatar(String avatar) {
		this.subtitle = avatar;
	}

	public final void setPoint(int point) {
		this.points = point;
	}
}
