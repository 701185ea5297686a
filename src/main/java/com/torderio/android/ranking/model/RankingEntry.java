/*
 * Data holder for one ranking row; RankingAdapter reads its rank, fullname, avatar and points.
 * Some accessors share a field: getUserId and setUserId use id, and setPoints and setPoint both
 * write points.
 */
package com.torderio.android.ranking.model;

/**
 * Data holder for one ranking row. The name field has only a private getter.
 */
public final class RankingEntry {

	private String id;
	private String title;
	/**
	 * Kept apart from fullname; RankingAdapter displays only fullname.
	 */
	private String name;
	private String fullname;
	private String avatar;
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
	
	public final String getFullname() {
		return fullname;
	}
	
	public final void setFullname(String fullname) {
		this.fullname = fullname;
	}
	
	public final String getAvatar() {
		return avatar;
	}
	
	public final void setAvatar(String avatar) {
		this.avatar = avatar;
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
	

	/**
	 * The user id and the entry id are one field, so setting either changes what both getters
	 * return.
	 */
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
	 * Same effect as setPoints; both store into points.
	 */
	public final void setPoint(int point) {
		this.points = point;
	}
}
