/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. The push
 * service is not rebuilt; a run or test delivers a push by calling onMessageReceived on the app's
 * own subclass with a RemoteMessage made from a data map.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
