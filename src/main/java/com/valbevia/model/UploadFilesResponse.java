package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the file upload reply.
 */
public class UploadFilesResponse {
	@SerializedName("payload")
	private UploadFilesPayload uploadFilesPayload;

	public UploadFilesPayload getUploadFilesPayload() {
		return uploadFilesPayload;
	}
}
