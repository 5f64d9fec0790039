/*
 * Maps one conversation thread from JSON onto private fields that Gson fills by their
 * SerializedName keys. These cover reply permission, color and like icon, folder, timestamps,
 * message and unread counts, name, participants, the latest snippet with its sender and
 * attachments, identifiers and the thread type. Every getter returns its field as stored and every
 * setter replaces it, with no validation or conversion. Each snippet attachment is built as a
 * SnippetAttachments object, while participants are plain strings.
 */
package com.valbevia.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ThreadItem {
	@SerializedName("can_reply")
	private boolean can_reply;
	@SerializedName("custom_color")
	private String custom_color;
	@SerializedName("custom_like_icon")
	private CustomLikeIcon custom_like_icon;
	@SerializedName("folder")
	private String folder;
	/**
	 * Kept as the raw long from JSON; this class converts no units, and the same holds for
	 * last_read_timestamp and timestamp.
	 */
	@SerializedName("last_message_timestamp")
	private long last_message_timestamp;
	@SerializedName("last_read_timestamp")
	private long last_read_timestamp;
	@SerializedName("message_count")
	private int message_count;
	@SerializedName("name")
	private String name;
	@SerializedName("other_user_fbid")
	private String other_user_fbid;
	/**
	 * Each participant is a plain string here, not a Participants object.
	 */
	@SerializedName("participants")
	private ArrayList<String> participants;
	@SerializedName("snippet")
	private String snippet;
	@SerializedName("snippet_attachments")
	private List<SnippetAttachments> snippet_attachments;
	@SerializedName("snippet_sender")
	private String snippet_sender;
	@SerializedName("thread_fbid")
	private String thread_fbid;
	@SerializedName("thread_id")
	private String thread_id;
	@SerializedName("thread_type")
	private int thread_type;
	@SerializedName("unread_count")
	private int unread_count;
	@SerializedName("timestamp")
	private long timestamp;

	/**
	 * Gson can create the object through this constructor. JSON keys that are missing then leave
	 * their fields at Java defaults: false for can_reply, 0 for the counts, thread_type and
	 * timestamps, and null for strings, lists and custom_like_icon.
	 */
	public ThreadItem() {
		//bỏ trống
	}

	public boolean isCan_reply() {
		return can_reply;
	}

	public String getCustom_color() {
		return custom_color;
	}

	public CustomLikeIcon getCustom_like_icon() {
		return custom_like_icon;
	}

	public String getFolder() {
		return folder;
	}

	public long getLast_message_timestamp() {
		return last_message_timestamp;
	}

	public long getLast_read_timestamp() {
		return last_read_timestamp;
	}

	public int getMessage_count() {
		return message_count;
	}

	public String getName() {
		return name;
	}

	public String getOther_user_fbid() {
		return other_user_fbid;
	}

	/**
	 * Returns the stored list itself rather than a copy, so changes made by the caller show up in
	 * this item; null when the JSON had no participants key.
	 */
	public ArrayList<String> getParticipants() {
		return participants;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Same as participants: the stored list is returned directly and may be null.
	 */
	public List<SnippetAttachments> getSnippet_attachments() {
		return snippet_attachments;
	}

	public String getSnippet_sender() {
		return snippet_sender;
	}

	public String getThread_fbid() {
		return thread_fbid;
	}

	public String getThread_id() {
		return thread_id;
	}

	public int getThread_type() {
		return thread_type;
	}

	public int getUnread_count() {
		return unread_count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setCan_reply(boolean can_reply) {
		this.can_reply = can_reply;
	}

	public void setCustom_color(String custom_color) {
		this.custom_color = custom_color;
	}

	public void setCustom_like_icon(CustomLikeIcon custom_like_icon) {
		this.custom_like_icon = custom_like_icon;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setLast_message_timestamp(long last_message_timestamp) {
		this.last_message_timestamp = last_message_timestamp;
	}

	public void setLast_read_timestamp(long last_read_timestamp) {
		this.last_read_timestamp = last_read_timestamp;
	}

	public void setMessage_count(int message_count) {
		this.message_count = message_count;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOther_user_fbid(String other_user_fbid) {
		this.other_user_fbid = other_user_fbid;
	}

	/**
	 * Stores the given list reference, so later changes to that list are visible through
	 * getParticipants.
	 */
	public void setParticipants(ArrayList<String> participants) {
		this.participants = participants;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	/**
	 * Stores the given list reference without copying it.
	 */
	public void setSnippet_attachments(List<SnippetAttachments> snippet_attachments) {
		this.snippet_attachments = snippet_attachments;
	}

	public void setSnippet_sender(String snippet_sender) {
		this.snippet_sender = snippet_sender;
	}

	public void setThread_fbid(String thread_fbid) {
		this.thread_fbid = thread_fbid;
	}

	public void setThread_id(String thread_id) {
		this.thread_id = thread_id;
	}

	public void setThread_type(int thread_type) {
		this.thread_type = thread_type;
	}

	public void setUnread_count(int unread_count) {
		this.unread_count = unread_count;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
