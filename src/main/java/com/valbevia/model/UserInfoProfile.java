package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one user profile.
 */
public class UserInfoProfile {
	@SerializedName("id")
	private String id;
	/**
	 * The user name.
	 */
	@SerializedName("vanity")
	private String vanity;
	/**
	 * The full display name.
	 */
	@SerializedName("name")
	private String name;

	public String getId() {
		return id;
	}

	public String getVanity() {
		return vanity;
	}

	public String getName() {
		return name;
	}
}
