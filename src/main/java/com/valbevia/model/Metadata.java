/*
 * Maps a JSON object with file, image, video and audio identifiers, a file type and a file name
 * onto private fields, which Gson fills by their SerializedName keys. Each getter and setter only
 * reads or writes its own field, with no checks, and keys missing from the JSON leave their fields
 * null.
 */
package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

public class Metadata {
	@SerializedName("file_id")
	private String file_id;
	@SerializedName("filetype")
	private String filetype;
	@SerializedName("image_id")
	private String image_id;
	@SerializedName("video_id")
	private String video_id;
	@SerializedName("audio_id")
	private String audio_id;
	@SerializedName("filename")
	private String filename;

	public String getFile_id() {
		return file_id;
	}

	public String getFiletype() {
		return filetype;
	}

	public String getImage_id() {
		return image_id;
	}

	public String getVideo_id() {
		return video_id;
	}

	public String getAudio_id() {
		return audio_id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public void setImage_id(String image_id) {
		this.image_id = image_id;
	}

	public void setVideo_id(String video_id) {
		this.video_id = video_id;
	}

	public void setAudio_id(String audio_id) {
		this.audio_id = audio_id;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
