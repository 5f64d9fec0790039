package com.valbevia.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.ui.MessengerActivity;

/**
 * Applies the user's view settings.
 */
public class ViewUtils {

    private static final int QUICKBAR_NOTIFICATION_ID = 1000;
    private static final String QUICKBAR_CHANNEL = "quickbar";

    /**
     * Sets the web view's text zoom from the font size setting: index 0..3 gives 75, 100, 125 and
     * 150 percent (1, the default, is normal size).
     */
    public static void setupFontSize(WebView webView) {
        webView.getSettings().setTextZoom(100 + (AppPreferences.INSTANCE.getFontSize() - 1) * 25);
    }

    /**
     * The quick bar: an ongoing notification that opens the messages screen in one tap. Shown when
     * enabled, removed otherwise.
     */
    public static void setupQuickbar(Context context, boolean enabled) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!enabled) {
            manager.cancel(QUICKBAR_NOTIFICATION_ID);
            return;
        }
        String appName = context.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(QUICKBAR_CHANNEL, appName, NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(context, MessengerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification notification = new NotificationCompat.Builder(context, QUICKBAR_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_messages)
                .setContentTitle(appName)
                .setContentIntent(PendingIntent.getActivity(context, QUICKBAR_NOTIFICATION_ID, intent, flags))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        manager.notify(QUICKBAR_NOTIFICATION_ID, notification);
    }
}
