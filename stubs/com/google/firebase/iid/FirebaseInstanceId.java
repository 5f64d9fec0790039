/*
 * Stand-in for Firebase's FirebaseInstanceId. No push service registers this app, so the token is
 * null unless a run or test sets one with setToken.
 */
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Sets the token getToken answers (null: none); for a run or test only. */
    public static void setToken(String token) {
        INSTANCE.token = token;
    }

    public String getToken() {
        return token;
    }
}
