/*
 * Holds two absolute base URLs and two relative paths; the relative ones work only once appended
 * to a base.
 */
package com.valbevia.services;

public class AccountsUrl {

	public static final String FACEBOOK_URL = "https://m.facebook.com/";
	public static final String MESSENGER_URL = "https://www.messenger.com/";

	public static final String BUDDYLIST_URL = "buddylist_update.php";

	public static final String SAVE_THREAD_COLOR_URL = "messaging/save_thread_color/?source=thread_settings&dpr=1";
}
