package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the thread list reply. The payload is null when the key is absent.
 */
public class ThreadResponse {
	@SerializedName("payload")
	private ThreadPayload threadPayload;

	public ThreadPayload getThreadPayload() {
		return threadPayload;
	}
}
