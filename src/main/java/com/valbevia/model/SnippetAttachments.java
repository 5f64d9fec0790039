/*
 * Holds one attachment preview from JSON: a type, a name, normal and large preview sizes and URLs,
 * a nested share, an icon type, a thumbnail URL and a link. It can pass between Android components
 * as a Parcelable. Gson builds it through the public no-arg constructor, while CREATOR rebuilds it
 * from a Parcel through the protected constructor, which must read values in exactly the order
 * writeToParcel writes them. The nested share is not written to the Parcel, so a copy rebuilt from
 * a Parcel has share null.
 */
package com.valbevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SnippetAttachments implements Parcelable {
	public static final String KEY = "attach.key";
	/**
	 * Needed by Parcelable; the platform calls it to rebuild single instances and arrays when
	 * unparceling.
	 */
	public static final Parcelable.Creator<SnippetAttachments> CREATOR = new Parcelable.Creator<SnippetAttachments>() {

		@Override
		public SnippetAttachments createFromParcel(Parcel source) {
			return new SnippetAttachments(source);
		}

		@Override
		public SnippetAttachments[] newArray(int size) {
			return new SnippetAttachments[size];
		}
	};

	@SerializedName("attach_type")
	private String attach_type;
	@SerializedName("name")
	private String name;
	@SerializedName("preview_height")
	private int preview_height;
	@SerializedName("preview_width")
	private int preview_width;
	@SerializedName("preview_url")
	private String preview_url;
	@SerializedName("large_preview_height")
	private int large_preview_height;
	@SerializedName("large_preview_width")
	private int large_preview_width;
	@SerializedName("large_preview_url")
	private String large_preview_url;
	/**
	 * Filled by Gson but never parceled, so it does not survive a Parcel round trip.
	 */
	@SerializedName("share")
	private SnippetAttachShare share;
	@SerializedName("icon_type")
	private String icon_type;
	@SerializedName("thumbnail_url")
	private String thumbnail_url;
	@SerializedName("url")
	private String url;

	/**
	 * Reads seven strings and four ints; their order and types must mirror writeToParcel exactly,
	 * or every later field picks up the wrong value.
	 */
	protected SnippetAttachments(Parcel in) {
		this.attach_type = in.readString();
		this.name = in.readString();
		this.preview_height = in.readInt();
		this.preview_width = in.readInt();
		this.preview_url = in.readString();
		this.large_preview_height = in.readInt();
		this.large_preview_width = in.readInt();
		this.large_preview_url = in.readString();
		this.icon_type = in.readString();
		this.thumbnail_url = in.readString();
		this.url = in.readString();
	}

	/**
	 * Used by Gson and by callers building an attachment by hand; every field starts as null or 0.
	 */
	public SnippetAttachments() {
	}

	public String getAttach_type() {
		return attach_type;
	}

	public String getName() {
		return name;
	}

	public int getPreview_height() {
		return preview_height;
	}

	public int getPreview_width() {
		return preview_width;
	}

	public String getPreview_url() {
		return preview_url;
	}

	public int getLarge_preview_height() {
		return large_preview_height;
	}

	public int getLarge_preview_width() {
		return large_preview_width;
	}

	public String getLarge_preview_url() {
		return large_preview_url;
	}

	public SnippetAttachShare getShare() {
		return share;
	}

	public String getIcon_type() {
		return icon_type;
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}

	public String getUrl() {
		return url;
	}

	public void setAttach_type(String attach_type) {
		this.attach_type = attach_type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPreview_height(int preview_height) {
		this.preview_height = preview_height;
	}

	public void setPreview_width(int preview_width) {
		this.preview_width = preview_width;
	}

	public void setPreview_url(String preview_url) {
		this.preview_url = preview_url;
	}

	public void setLarge_preview_height(int large_preview_height) {
		this.large_preview_height = large_preview_height;
	}

	public void setLarge_preview_width(int large_preview_width) {
		this.large_preview_width = large_preview_width;
	}

	public void setLarge_preview_url(String large_preview_url) {
		this.large_preview_url = large_preview_url;
	}

	public void setShare(SnippetAttachShare share) {
		this.share = share;
	}

	public void setIcon_type(String icon_type) {
		this.icon_type = icon_type;
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	// phương thức để lưu trạng thái của đối tượng vào Parcel
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is attach_type, name, the two preview ints, preview_url, the two large preview
		// ints, large_preview_url, icon_type, thumbnail_url, url; flags are not used.
		dest.writeString(this.attach_type);
		dest.writeString(this.name);
		dest.writeInt(this.preview_height);
		dest.writeInt(this.preview_width);
		dest.writeString(this.preview_url);
		dest.writeInt(this.large_preview_height);
		dest.writeInt(this.large_preview_width);
		dest.writeString(this.large_preview_url);
		dest.writeString(this.icon_type);
		dest.writeString(this.thumbnail_url);
		dest.writeString(this.url);
	}

}
