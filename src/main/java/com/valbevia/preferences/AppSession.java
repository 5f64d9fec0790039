/*
 * Keeps the signed-in user's cookie, fb_dtsg, id and names in memory, backed by AppPreferences.
 * build reloads all five from storage, each getter rereads its value when the cached one is null
 * or empty, and each setter updates memory and storage together. AppPreferences.load must run
 * before any of these, since every path reads its preferences.
 */
package com.valbevia.preferences;

import android.text.TextUtils;

public enum AppSession {

    CURRENT;
    String fbDtsg;
    String userId;
    String userName;
    String fullName;
    String cookie;

    public static void build() {
        CURRENT.wakeup();
    }

    /**
     * TextUtils.isEmpty treats both null and an empty string as missing, so an empty cached value
     * causes a reread on every call.
     */
    public String getCookie() {
        if (TextUtils.isEmpty(cookie)) {
            cookie = AppPreferences.INSTANCE.getCookie();
        }
        return cookie;
    }


    public String getFbDtsg() {
        if (TextUtils.isEmpty(fbDtsg)) {
            fbDtsg = AppPreferences.INSTANCE.getFbDtsg();
        }
        return fbDtsg;
    }

    public String getFullName() {
        if (TextUtils.isEmpty(fullName)) {
            fullName = AppPreferences.INSTANCE.getFullName();
        }
        return fullName;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId)) {
            userId = AppPreferences.INSTANCE.getUserId();
        }
        return userId;
    }

    public String getUserName() {
        if (TextUtils.isEmpty(userName)) {
            userName = AppPreferences.INSTANCE.getUserName();
        }
        return userName;
    }

    /**
     * Calling each setter with null clears the field and removes the stored key, so the getters
     * then return null.
     */
    public void logout() {
        setUserName(null);
        setFullName(null);
        setUserId(null);
        setCookie(null);
        setFbDtsg(null);
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
        AppPreferences.INSTANCE.setCookie(cookie);
    }

    public void setFbDtsg(String fbDtsg) {
        this.fbDtsg = fbDtsg;
        AppPreferences.INSTANCE.setFbDtsg(fbDtsg);
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
        AppPreferences.INSTANCE.setFullName(fullName);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        AppPreferences.INSTANCE.setUserId(userId);
    }

    public void setUserName(String userName) {
        this.userName = userName;
        AppPreferences.INSTANCE.setUserName(userName);
    }

    /**
     * Overwrites all five fields with the stored values, replacing whatever was cached.
     */
    void wakeup() {
        cookie = AppPreferences.INSTANCE.getCookie();
        userId = AppPreferences.INSTANCE.getUserId();
        fbDtsg = AppPreferences.INSTANCE.getFbDtsg();
        userName = AppPreferences.INSTANCE.getUserName();
        fullName = AppPreferences.INSTANCE.getFullName();
    }

}
