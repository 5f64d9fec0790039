/*
 * Maps a shared item's identifier, title and description onto package-visible fields, which Gson
 * fills by their SerializedName keys and plain getters and setters expose.
 */
package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

public class SnippetAttachShare {
	@SerializedName("share_id")
	String share_id;
	@SerializedName("title")
	String title;
	@SerializedName("description")
	String description;

	public String getShare_id() {
		return share_id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public void setShare_id(String share_id) {
		this.share_id = share_id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
