package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Gson model of the user info payload.
 */
public class UserInfoPayload {
	/**
	 * Keyed by user id.
	 */
	@SerializedName("profiles")
	private Map<String, UserInfoProfile> profiles;

	public Map<String, UserInfoProfile> getProfiles() {
		return profiles;
	}
}
