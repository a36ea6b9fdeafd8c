package com.talreria.core.model;

/**
 * A bookmarked entry. The id is the content cid; title and summary come from its header.
 */
public class Bookmark {

	/**
	 * The content cid; BookmarkManager's isBookmarked and removeBookmark match rows by it.
	 */
	private String id;
	private String title;
	private String summary;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
