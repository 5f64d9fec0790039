/*
 * Maps one participant JSON object onto private fields that Gson fills by their SerializedName
 * keys, and exposes each through a plain getter and setter with no validation. Strings missing
 * from the JSON stay null, while is_friend and gender keep the Java defaults false and 0.
 */
package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

public class Participants {
	@SerializedName("id")
	private String id;
	@SerializedName("type")
	private String type;
	@SerializedName("is_friend")
	private boolean is_friend;
	@SerializedName("fbid")
	private String fbid;
	/**
	 * Stored as the raw int from JSON; this class maps its values to nothing.
	 */
	@SerializedName("gender")
	private int gender;
	@SerializedName("name")
	private String name;
	@SerializedName("href")
	private String href;
	@SerializedName("vanity")
	private String vanity;
	@SerializedName("short_name")
	private String short_name;
	@SerializedName("image_src")
	private String image_src;
	@SerializedName("big_image_src")
	private String big_image_src;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/**
	 * Named after the field rather than in the isX style, so callers read the flag through
	 * is_friend().
	 */
	public boolean is_friend() {
		return is_friend;
	}

	public String getFbid() {
		return fbid;
	}

	public int getGender() {
		return gender;
	}

	public String getName() {
		return name;
	}

	public String getHref() {
		return href;
	}

	public String getVanity() {
		return vanity;
	}

	public String getShort_name() {
		return short_name;
	}

	public String getImage_src() {
		return image_src;
	}

	public String getBig_image_src() {
		return big_image_src;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIs_friend(boolean is_friend) {
		this.is_friend = is_friend;
	}

	public void setFbid(String fbid) {
		this.fbid = fbid;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setVanity(String vanity) {
		this.vanity = vanity;
	}

	public void setShort_name(String short_name) {
		this.short_name = short_name;
	}

	public void setImage_src(String image_src) {
		this.image_src = image_src;
	}

	public void setBig_image_src(String big_image_src) {
		this.big_image_src = big_image_src;
	}

}
