/*
 * Turns each action intent into one form POST to the push server, reading the user id and settings
 * from AppPreferences.INSTANCE at the moment the intent is handled. Registration is the only
 * action that records its outcome, setting the register-succeeded flag on a 2xx reply; the other
 * three ignore what post returns. An intent whose action is missing or unmatched, or whose
 * required id or token is empty, is dropped without a request. The OkHttpClient is made on the
 * first post and reused by later intents while this service instance lives.
 */
package com.valbevia.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.receiver.MyFirebaseInstanceIDService;
import com.valbevia.utils.Utils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * IntentService that keeps the app's push server up to date: it registers this user and device
 * token, sends a new token, the notification settings, or the logout. One intent at a time, on a
 * worker thread.
 */
public class FastServerConnection extends IntentService {

    /**
     * Callers put one of these on the intent as its action; each selects one case in
     * onHandleIntent, and any other action falls through with no request.
     */
    public static final String CREATE_USER_NOTIFICATION = "create_user_notification";
    public static final String UPDATE_FIREBASE_ACTION = "update_firebase_action";
    public static final String UPDATE_SETTINGS_ACTION = "update_settings_action";
    public static final String UPDATE_LOGOUT_ACTION = "update_logout_action";

    static final String SERVER = "https://updates.example/push/";
    /**
     * Each endpoint is SERVER plus a path; post passes it through Utils.serverUrl before building
     * the request.
     */
    static final String REGISTER_URL = SERVER + "register";
    static final String TOKEN_URL = SERVER + "token";
    static final String SETTINGS_URL = SERVER + "settings";
    static final String LOGOUT_URL = SERVER + "logout";

    /**
     * Created lazily in post; onHandleIntent runs only on the IntentService's single worker
     * thread, so no other thread touches it.
     */
    private OkHttpClient okHttpClient;

    public FastServerConnection() {
        super("FastServerConnection");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        AppPreferences prefs = AppPreferences.INSTANCE;
        String userId = prefs.getUserId();
        switch (intent.getAction()) {
            case CREATE_USER_NOTIFICATION: {
                // The stored token comes first; only when it is empty is one fetched from Firebase
                // and saved, so a later registration skips the fetch. getToken can return null
                // before a token exists, which the empty check below treats as no token.
                String token = prefs.getFirebaseToken();
                if (TextUtils.isEmpty(token)) {
                    token = FirebaseInstanceId.getInstance().getToken();
                    if (!TextUtils.isEmpty(token)) {
                        prefs.setFirebaseToken(token);
                    }
                }
                // Without a user and a token there is nothing to register; the next start of the
                // login screen tries again.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    return;
                }
                // The two settings go as the strings "true" or "false" from String.valueOf.
                FormBody body = new FormBody.Builder()
                        .add("facebookId", userId)
                        .add("token", token)
                        .add("notifications", String.valueOf(prefs.isEnableNotifications()))
                        .add("messages", String.valueOf(prefs.isEnableMessages()))
                        .build();
                if (post(REGISTER_URL, body)) {
                    prefs.setRegisterPushUserSucceed(true);
                }
                break;
            }
            case UPDATE_FIREBASE_ACTION: {
                // The new token comes from the intent extra, not from preferences, and is not
                // saved here.
                String token = intent.getStringExtra(MyFirebaseInstanceIDService.FIREBASE_TOKEN);
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    return;
                }
                post(TOKEN_URL, new FormBody.Builder()
                        .add("facebookId", userId)
                        .add("token", token)
                        .build());
                break;
            }
            case UPDATE_SETTINGS_ACTION: {
                if (TextUtils.isEmpty(userId)) {
                    return;
                }
                post(SETTINGS_URL, new FormBody.Builder()
                        .add("facebookId", userId)
                        .add("notifications", String.valueOf(prefs.isEnableNotifications()))
                        .add("messages", String.valueOf(prefs.isEnableMessages()))
                        .build());
                break;
            }
            case UPDATE_LOGOUT_ACTION: {
                // The id comes with the intent, since the session is cleared right after the
                // start.
                String facebookId = intent.getStringExtra("facebookId");
                if (TextUtils.isEmpty(facebookId)) {
                    return;
                }
                post(LOGOUT_URL, new FormBody.Builder()
                        .add("facebookId", facebookId)
                        .build());
                break;
            }
        }
    }

    /**
     * Sends the form and returns true when the server answered with a 2xx status.
     */
    boolean post(String url, FormBody body) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        Request request = new Request.Builder().url(Utils.serverUrl(url)).post(body).build();
        // try-with-resources closes the response and frees its connection on every path.
        // isSuccessful is true only for codes 200 to 299, so 204 gives true and 302 gives false.
        try (Response response = okHttpClient.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            // Any exception, network or otherwise, is logged and reported as false, so a failed
            // registration leaves the succeeded flag unset.
            Log.e("FastServerConnection", "Request failed: " + url, e);
            return false;
        }
    }
}
