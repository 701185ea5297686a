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
	
}
