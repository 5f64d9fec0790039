/*
 * Defines mobile-site endpoints built on one base URL, plus an upload endpoint on a separate host
 * that does not derive from it.
 */
package com.valbevia.services;

public class FacebookUrl {
    public static final String FACEBOOK_MOBILE_URL = "https://m.facebook.com/";
    public static final String BUDDY_LIST_URL = FACEBOOK_MOBILE_URL + "buddylist_update.php";
    public static final String SEND_MESSAGES_URL = FACEBOOK_MOBILE_URL + "messages/send/?icm=1&refid=12";
    public static final String UPLOAD_FILE = "https://upload.facebook.com/_mupload_/photo/x/saveunpublished/";
}
