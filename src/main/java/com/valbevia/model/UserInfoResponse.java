package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the user info reply.
 */
public class UserInfoResponse {
	@SerializedName("payload")
	private UserInfoPayload userInfoPayload;

	public UserInfoPayload getUserInfoPayload() {
		return userInfoPayload;
	}
}
