/*
 * Collects Messenger web endpoints, most of them built by appending a path to MESSENGER_URL, so
 * changing the base moves them together.
 */
package com.valbevia.services;

public class MessengerUrl {

	public static final String MESSENGER_URL = "https://www.messenger.com/";
	public static final String ARCHIVED_THREAD = MESSENGER_URL
			+ "ajax/mercury/change_archived_status.php?dpr=1";
	public static final String MARK_AS_UNREAD = MESSENGER_URL
			+ "ajax/mercury/change_read_status.php?dpr=1";
	public static final String DELETE_THREAD = MESSENGER_URL
			+ "ajax/mercury/delete_thread.php?dpr=1";
	public static final String BLOCK_MESSAGES = MESSENGER_URL
			+ "messaging/block_messages/?dpr=1";
	public static final String TYPING_INDICATOR = MESSENGER_URL
			+ "ajax/messaging/typ.php?dpr=1";
	public static final String SEND_MESSAGES_URL = MESSENGER_URL
			+ "messaging/send/?dpr=1";
	public static final String USER_INFO_URL = MESSENGER_URL
			+ "chat/user_info/?dpr=1";
	/**
	 * Unlike the other derived endpoints, the thread info and thread list URLs carry no dpr=1
	 * query.
	 */
	public static final String THREAD_INFO_URL = MESSENGER_URL
            + "ajax/mercury/thread_info.php";
    public static final String THREAD_LIST_URL = MESSENGER_URL
            + "ajax/mercury/threadlist_info.php";

	/**
	 * This lives on a separate upload host, so it does not follow changes to MESSENGER_URL.
	 */
	public static final String UPLOAD_FILES = "https://upload.messenger.com/ajax/mercury/upload.php?dpr=1&__a=1";
	/**
	 * Yields the same address as AccountsUrl.MESSENGER_URL followed by
	 * AccountsUrl.SAVE_THREAD_COLOR_URL.
	 */
	public static final String CHANGE_THREAD_COLOR = MESSENGER_URL
			+ "messaging/save_thread_color/?source=thread_settings&dpr=1";

}
