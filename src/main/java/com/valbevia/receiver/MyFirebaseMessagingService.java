/*
 * Handles incoming Firebase data messages whose "map" entry holds a JSON object. A payload flagged
 * is_message records its time and raises the message badge through EventBus. When the app is not
 * in the foreground, it also shows a system notification for that payload itself. Any other
 * payload either starts ReadRssService to scrape the latest items or, with the app running, posts
 * the unread counts it carries. If parsing fails at any step, ReadRssService is started as a
 * fallback.
 */
package com.valbevia.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.services.ReadRssService;
import com.valbevia.ui.MessengerActivity;
import com.valbevia.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData() != null) {
            // Only the "map" entry is read, so the message is handled once however many data keys
            // the payload carries.
            if (!remoteMessage.getData().isEmpty()) {
                try {
                    JSONObject payload = new JSONObject(remoteMessage.getData().get("map"));

                    if (payload.getBoolean("is_message")) {
                        final String ringtone = AppPreferences.INSTANCE.getMessageRingtone();
                        final boolean vibrate = AppPreferences.INSTANCE.isEnableVibrate();
                        // Storing this time lets ReadRssService's message check skip the same
                        // message, because it notifies only for times later than the stored one.
                        AppPreferences.INSTANCE.setLastMessageTime(payload.getLong("time"));
                        EventBus.getDefault().post(new UiEvent.CountMessageNotificationsEvent(1));
                        // The badge event is posted before this check, so a running app still
                        // updates its count but gets no system notification.
                        if (ValbeViaApp.onRunning) {
                            return;
                        }
                        // A message with a link gets the hash of that link as its id, so a later
                        // message with the same link replaces the shown notification. With an
                        // empty link, every message shares ReadRssService.mMessageNotifId, which
                        // is the slot that service also uses for messages.
                        int notificationId = TextUtils.isEmpty(payload.getString("link")) ? ReadRssService.mMessageNotifId : payload.getString("link").hashCode();

                        pushNotification(payload.getString("title"),
                                payload.getString("text"),
                                payload.getString("link"),
                                payload.getLong("time"),
                                payload.getString("avatar_url"), notificationId,
                                ringtone, vibrate, true);
                    } else {
                        final Intent intent = new Intent(this, ReadRssService.class);
                        intent.putExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, true);
                        // getInt throws if either count is missing, which jumps to the catch
                        // block; that block starts the same service, so a payload without counts
                        // still triggers a scrape.
                        final int countNotif = payload.getInt("unread");
                        final int countMessage = payload.getInt("unread_mess");
                        if (!ValbeViaApp.onRunning) {
                            startService(intent);
                        } else {
                            EventBus.getDefault().post(new UiEvent.CountNotificationsEvent(countNotif));
                            EventBus.getDefault().post(new UiEvent.CountMessageNotificationsEvent(countMessage));
                        }
                    }
                } catch (Exception e) {
                    // Reached on a JSON error, a missing key or a missing "map" entry; the service
                    // then looks for new items on its own.
                    final Intent intent = new Intent(this, ReadRssService.class);
                    intent.putExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, true);
                    startService(intent);
                }
            }
        }
    }

    public void pushNotification(final String title, final String message, final String link, final long times,
                                 final String avatarLink, final int notificationId,
                                 final String ringtone, final boolean vibrate, final boolean isMessage) {
        // No notification is shown until a non-empty user id is stored.
        if (AppPreferences.INSTANCE.getUserId() != null && !TextUtils.isEmpty(AppPreferences.INSTANCE.getUserId())) {
            // Without an avatar link, the notification gets no large icon.
            Bitmap bitmap = avatarLink != null ? Utils.getImage(avatarLink) : null;

            NotificationCompat.Builder notify = new NotificationCompat.Builder(this)
                    .setSmallIcon(isMessage ? R.drawable.ic_stat_messages : R.drawable.ic_stat_notifications)
                    .setContentTitle(TextUtils.isEmpty(title) ? "Facebook Notification" : title)
                    .setContentText(message)
                    .setWhen(times)
                    .setAutoCancel(true)
                    .setSound(Uri.parse(ringtone))
                    .setLights(0xff446bb0, 400, 300)
                    .setLargeIcon(bitmap);

            final Intent intent = new Intent(this, MessengerActivity.class);
            intent.setAction("from_notification");
            intent.putExtra("notify_url", link);
            // The notification id is the request code, so each notification keeps its own notify_url.
            notify.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notify.build();
            // DEFAULT_VIBRATE is OR-ed into the built notification's defaults, so any defaults
            // already set are kept.
            if (vibrate)
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            // Posting under an id that is already shown replaces that notification instead of
            // adding another.
            notificationManager.notify(notificationId, notification);
        }
    }
}
