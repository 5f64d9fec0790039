package com.valbevia.receiver;

import android.content.Intent;
import android.text.TextUtils;

import com.valbevia.preferences.AppPreferences;
import com.valbevia.services.FastServerConnection;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String FIREBASE_TOKEN = "firebase_token_key";

    /**
     * Called when the InstanceID token is updated; stores the new token and
     * passes it on to the server connection service.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token is dropped, leaving the stored preference and the server on the
        // previous token.
        if (!TextUtils.isEmpty(refreshedToken)) {
            AppPreferences.INSTANCE.setFirebaseToken(refreshedToken);

            // The action string and the FIREBASE_TOKEN extra key are what FastServerConnection
            // receives with the new token.
            Intent intent = new Intent(this, FastServerConnection.class);
            intent.setAction("update_firebase_action");
            intent.putExtra(FIREBASE_TOKEN, refreshedToken);
            startService(intent);
        }
    }
}
