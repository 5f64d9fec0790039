package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the upload reply's payload: one Metadata entry for each uploaded file, in upload
 * order.
 */
public class UploadFilesPayload {
	@SerializedName("metadata")
	private List<Metadata> metadata;

	public List<Metadata> getMetadata() {
		return metadata;
	}
}
