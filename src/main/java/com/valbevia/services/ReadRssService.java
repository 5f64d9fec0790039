/*
 * Background worker that, for each intent, reads the Facebook session cookie from the WebView
 * cookie store. It then uses Jsoup to scrape the mobile site for the newest unread message and the
 * newest general notification. Each check compares the item's timestamp with the last time stored
 * in AppPreferences and posts a system notification only when the item is newer. It then stores
 * the new time, so the same item is announced once. Intents flagged IS_FROM_FIREBASE_NOTFI first
 * try the notifications page alone and stop there on success. Otherwise both checks run, but only
 * when connected, when a user id is stored and when the app is not in the foreground.
 */
package com.valbevia.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.ui.ChatActivity;
import com.valbevia.ui.MessengerActivity;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.Utils;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ReadRssService extends IntentService {

    public final static String TAG = "IntentService";
    public final static String IS_FROM_FIREBASE_NOTFI = "is_from_firebase_notification";
    public static int mNotificationId = 101001;
    /**
     * Fixed id for message notifications, also used by MyFirebaseMessagingService for messages
     * without a link, so each new message replaces the previous one rather than stacking.
     */
    public static int mMessageNotifId = 1000192;

    private Handler handler;

    /**
     * Both constructors give the worker thread the name RSSService.
     */
    public ReadRssService(String name) {
        super("RSSService");
    }

    public ReadRssService() {
        super("RSSService");
    }

    private static int count = 0;


    /**
     * Loads the message jewel, whose body is a JSON response holding an HTML fragment, and
     * extracts that fragment. It notifies for the first list item only if that item is unread and
     * newer than the stored message time. A missing element makes a select return null, and the
     * resulting exception reaches onHandleIntent.
     */
    public void getMessageNotification(final String cookie) throws IOException {
        String url = "https://m.facebook.com/mobile/messages/jewel/content/?spinner_id=u_0_b";
        // The address goes through Utils.serverUrl, and the request carries a desktop user agent
        // and the WebView session cookie.
        final Document document = Jsoup.connect(Utils.serverUrl(url))
                .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                .header("Cookie", cookie)
                .get();

        final Element messagesElement = document.getElementsByTag("body").first();

        String htmlString = messagesElement.text();

        // Skip the "for (;;);" prefix in front of the JSON payload
        String stringJsonMatchedByRegex = Utils.getTextBetween(htmlString.substring("for (;;);".length()),
                Pattern.quote("\"html\":\"") + "(.*?)" + Pattern.quote("},{"));

        // The fragment is cut at its last >" and a > is appended, which drops the closing JSON
        // quote and anything after it. For text ending in </ol>",x the result ends in </ol>. If no
        // >" is present, substring(0, -1) throws.
        int lastTagEnd = stringJsonMatchedByRegex.lastIndexOf(">\"");

        stringJsonMatchedByRegex = stringJsonMatchedByRegex.substring(0, lastTagEnd) + ">";
        // Turns the JSON string escapes back into plain characters so that Jsoup sees real markup.
        final String unescapedHtml = StringEscapeUtils.unescapeJson(stringJsonMatchedByRegex);

        Document secondDocument = Jsoup.parse(unescapedHtml);

        final Elements elements = secondDocument.select("ol._7k7.inner > li.item");
        final Element firstElement = elements.first();
        // Only an unread thread (class aclb) at the top of the list is considered. An empty list
        // leaves firstElement null and throws here.
        if (firstElement.classNames().contains("aclb")) {
            final Element anchor = firstElement.select("a.touchable.primary[href]").first();

            String link = anchor.attr("href");
            // The avatar link is searched for in the whole fragment rather than only in the
            // selected item.
            String avatarUrl = Utils.getTextBetween(unescapedHtml, Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")"));

            String idAttr = firstElement.attr("id");
            // isGroup stays -1 and threadFbid stays empty when the id matches neither form. An
            // empty threadFbid later makes the notification open MessengerActivity instead of a
            // chat.
            int isGroup = -1;
            String threadFbid = "";
            // The full 32-character prefix gives the thread id after it and isGroup 1.
            if (!TextUtils.isEmpty(idAttr) && idAttr.startsWith("msg_other_user_fbid_thread_fbid_")) {
                threadFbid = idAttr.substring("msg_other_user_fbid_thread_fbid_".length());
                isGroup = 1;
            } else if (!TextUtils.isEmpty(idAttr) && idAttr.contains("thread_fbid_")) {
                int indexOfThreadFbid = idAttr.indexOf("thread_fbid_");
                if (indexOfThreadFbid > 0) {
                    threadFbid = idAttr.substring("msg_other_user_fbid_".length(), indexOfThreadFbid);
                }
            }

            final Element timeElement = anchor.select("div.content > div.lr > div.time > abbr").first();

            String timePattern = Pattern.quote("time\":") + "(.*?)" + Pattern.quote(",\"");
            // The text between time": and the next ," is parsed and multiplied by 1000 for
            // comparison with the stored milliseconds, so time":1500," becomes 1500000.
            long times = Long.parseLong(Utils.getTextBetween(timeElement.attr("data-store"), timePattern)) * 1000;
            final long lastTime = AppPreferences.INSTANCE.getLastMessageTime();

            // The stored time is updated only after pushNotification returns, so if showing the
            // notification throws, the same message is tried again on the next run.
            if (times > lastTime) {
                final Element title = anchor.select("div.content > div.lr > div.title").first();
                final Element message = anchor.select("div.content > div.oneLine.preview").first();

                String ringtone = AppPreferences.INSTANCE.getMessageRingtone();
                final boolean vibrate = AppPreferences.INSTANCE.isEnableVibrate();

                // The href is relative, so the mobile host is prepended to it.
                pushNotification(title.text(), message.text(),
                        "https://m.facebook.com" + link, threadFbid, isGroup, times, avatarUrl, mMessageNotifId,
                        ringtone, vibrate, true);
                AppPreferences.INSTANCE.setLastMessageTime(times);
            }
        }
    }

    /**
     * Reads the notifications page and notifies for its first unread entry when that entry is
     * newer than the stored notification time. When the entry is not newer, the method throws,
     * which lets onHandleIntent fall through to its regular checks instead of returning. A page
     * with no unread entry also ends in an exception, from the null firstNotif.
     */
    public void getGeneralNotifications(final String cookie) throws Exception {
        String url = "https://m.facebook.com/notifications";

        final Document doc = Jsoup.connect(Utils.serverUrl(url))
                .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                .header("Cookie", cookie)
                .get();

        final Element firstNotif = doc.select("div.aclb > div.touchable-notification").first();
        final long lastTimeNotif = AppPreferences.INSTANCE.getLastNotificationTime();
        final Element timeElement = firstNotif.select("abbr[data-sigil]").first();
        JSONObject timeOBJ = new JSONObject(timeElement.attr("data-store"));
        // Unlike the message check's regex, the data-store attribute is parsed as full JSON here;
        // its time is multiplied by 1000 before the comparison.
        long timesNotif = timeOBJ.getLong("time") * 1000;

        if (timesNotif > lastTimeNotif) {
            final String fbLinkNotif = "https://m.facebook.com" + firstNotif.select("a[href]").first().attr("href");
            final Element avatarNotif = firstNotif.select("div.ib > i").first();
            final String notifPattern = Pattern.quote("url(\"") + "(.*?)" + Pattern.quote("\")");

            final String avatarNotifLink = Utils.getTextBetween(avatarNotif.attr("style"), notifPattern);
            // Html.fromHtml strips the markup from the entry's text block, leaving plain text for
            // the notification.
            final String messageNotif = Html.fromHtml(firstNotif.select("div.ib > div.c").html()).toString();
            String ringtone = AppPreferences.INSTANCE.getNotificationRingtone();
            final boolean vibrate = AppPreferences.INSTANCE.isEnableVibrate();
            // Using the link's hash as the id lets entries with different links stack, while an
            // entry with the same link replaces its earlier notification and pending intent.
            pushNotification("Messenger", messageNotif, fbLinkNotif, timesNotif, avatarNotifLink, fbLinkNotif.hashCode(),
                    ringtone, vibrate, false);


            AppPreferences.INSTANCE.setLastNotificationTime(timesNotif);
        } else {
            throw new Exception(" Facebook Rss doesn't work");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, the cookie sync manager has to be created before CookieManager is used
        // in this process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);
        final String cookie = cookieManager.getCookie("https://m.facebook.com");

        // Without a session cookie, nothing is fetched and the intent is dropped.
        if (!TextUtils.isEmpty(cookie)) {


            // A Firebase-triggered intent returns early only when a newer notification was shown.
            // After the thrown exception it continues to the checks below, which may request the
            // notifications page a second time.
            if (intent.getBooleanExtra(IS_FROM_FIREBASE_NOTFI, false)
                    && AppPreferences.INSTANCE.isEnableNotifications()) {
                try {
                    getGeneralNotifications(cookie);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The regular checks stop when offline, when no user id is stored, or while the app is
            // in the foreground.
            if (!Connectivity.isConnected(this) || AppPreferences.INSTANCE.getUserId() == null || ValbeViaApp.onRunning) {
                return;
            }
            // Both checks share one try block, so a failure in the message scrape also skips the
            // general notifications.
            try {
                if (AppPreferences.INSTANCE.isEnableMessages()) {
                    getMessageNotification(cookie);
                }
                if (AppPreferences.INSTANCE.isEnableNotifications()) {
                    getGeneralNotifications(cookie);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts a general or message notification under the given id, using the id as the request code
     * so each id keeps its own notify_url extra. Sound is added only when the sound setting for
     * the matching kind is on. Vibration is OR-ed into the defaults after build.
     */
    public void pushNotification(final String title, final String message, final String link, final long times,
                                 final String avatarLink, final int notificationId,
                                 final String ringtone, final boolean vibrate, final boolean isMessage) {
        Bitmap bitmap = null;
        if (avatarLink != null)
            bitmap = Utils.getImage(avatarLink);

        NotificationCompat.Builder notify = new NotificationCompat.Builder(this)
                .setSmallIcon(isMessage ? R.drawable.ic_stat_messages : R.drawable.ic_stat_notifications)
                .setContentTitle(TextUtils.isEmpty(title) ? "Facebook Notification" : title)
                .setContentText(message)
                .setWhen(times)
                .setAutoCancel(true)
                .setLights(0xff446bb0, 400, 300)
                .setLargeIcon(bitmap);
        boolean enabled = false;
        if (isMessage && AppPreferences.INSTANCE.isEnableMessagesSounds()) // If notification_message
            enabled = true;
        else if (!isMessage && AppPreferences.INSTANCE.isEnableNotificationsSounds())
            enabled = true;
        if (enabled) {
            notify.setSound(Uri.parse(ringtone));
        }

        final Intent intent = new Intent(this, MessengerActivity.class);
        intent.setAction("from_notification");
        intent.putExtra("notify_url", link);
        notify.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notify.build();
        if (vibrate)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Variant for chat messages that does nothing while the app is in the foreground and follows
     * only the message sound setting. It opens the chat for threadFbid, or MessengerActivity as a
     * fresh task when threadFbid is empty.
     */
    public void pushNotification(final String title, final String message, final String link, final String threadFbid, final int isGroup, final long times,
                                 final String avatarLink, final int notifId,
                                 final String ringtone, final boolean vibrate, final boolean isMessage) {
        if (ValbeViaApp.onRunning)
            return;
        Bitmap bitmap = null;
        if (avatarLink != null)
            bitmap = Utils.getImage(avatarLink);

        final NotificationCompat.Builder notify = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(TextUtils.isEmpty(title) ? "MeetChat" : title)
                .setContentText(message)
                .setWhen(times)
                .setAutoCancel(true)
                .setLights(0xff446bb0, 400, 300)
                .setLargeIcon(bitmap);
        if (AppPreferences.INSTANCE.isEnableMessagesSounds())
            notify.setSound(Uri.parse(ringtone));

        Intent intent;
        if (TextUtils.isEmpty(threadFbid)) {
            intent = new Intent(this, MessengerActivity.class);
            // setFlags replaces any earlier flags, then addFlags adds the new-task and clear-task
            // flags, so the activity starts on its own cleared task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            Map<String, String> queryParams = Utils.getQueryMap(link);
            // The thread id comes from the tid query parameter of the link, and Map.get gives null
            // when the map has no such key.
            final String threadId = queryParams.get("tid");
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("url", link);
            intent.putExtra("groupId", isGroup);
            intent.putExtra("thread_id", threadId);
            intent.putExtra("thread_name", title);
            intent.putExtra("thread_fbid", threadFbid);
        }
        intent.setAction("notifications");
        // Request code 0 makes every call reuse one PendingIntent per target activity, and
        // FLAG_UPDATE_CURRENT rewrites its extras, so tapping opens the latest message's thread.
        notify.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notify.build();
        if (vibrate)
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(notifId, notification);
    }
}
