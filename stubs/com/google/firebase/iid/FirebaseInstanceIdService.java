/*
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain Service with the onTokenRefresh
 * hook. The push service is not rebuilt; a run or test sets the token on FirebaseInstanceId and
 * calls onTokenRefresh on the app's own subclass.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
