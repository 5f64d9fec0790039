/*
 * Runs ReadRssService.onHandleIntent against the StandInServer's messenger state and checks the
 * notifications it posts and the last message and notification times it stores. setUp signs in
 * through a session cookie plus a stored user id and marks the app as not running, the case in
 * which a plain run scrapes pages. A run carrying the push flag differs: it reads the
 * notifications page even in the foreground or offline, but still needs the cookie. scrapes counts
 * only requests whose host and path start with the mobile site's host.
 */
package com.valbevia.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import com.valbevia.R;
import com.valbevia.ValbeViaApp;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;
import com.valbevia.ui.ChatActivity;
import com.valbevia.ui.MessengerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadRssServiceTest {

    StandInServer server;
    ReadRssService service;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // The c_user cookie matches the stored user id; the last test removes it to show a run
        // without it scrapes nothing.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1000");
        AppPreferences.INSTANCE.setUserId("1000");
        ValbeViaApp.onRunning = false;
        service = Robolectric.setupService(ReadRssService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        CookieManager.getInstance().removeAllCookies(null);
        server.stop();
    }

    /**
     * Returns the intent inside a notification's content PendingIntent, the one a tap would start.
     */
    Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    int scrapes() {
        int pages = 0;
        for (StandInServer.Call call : server.calls) {
            pages += call.hostPath.startsWith("m.facebook.com/") ? 1 : 0;
        }
        return pages;
    }

    @Test
    public void newerMessageAndNotificationArePostedOnceAndTheirTimesStored() {
        MessengerState.ChatThread bea = server.messenger.find("1001");
        // Stored times keep whole seconds only: dividing by 1000 and multiplying back drops the
        // milliseconds, so 1500000000123 becomes 1500000000000.
        long messageTime = bea.lastMessageTimestamp() / 1000 * 1000;
        MessengerState.SiteNotification comment = server.messenger.notifications.get(0);

        service.onHandleIntent(new Intent());

        // Message notifications share the fixed id mMessageNotifId, so a newer message replaces
        // the previous one.
        Notification message = shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId);
        assertEquals("Bea Lindqvist", shadowOf(message).getContentTitle());
        assertEquals("Yes, 12:30 at the usual place", shadowOf(message).getContentText());
        assertEquals(messageTime, message.when);
        assertNotNull(message.getLargeIcon());
        assertNotNull(message.sound);
        assertTrue((message.defaults & Notification.DEFAULT_VIBRATE) != 0);
        Intent chat = tap(message);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("notifications", chat.getAction());
        assertEquals("1001", chat.getStringExtra("thread_fbid"));
        // groupId -1 marks a one-to-one thread; the group test below sees 1.
        assertEquals(-1, chat.getIntExtra("groupId", 0));
        // thread_id is the tid parameter decoded, while url keeps it encoded and carries an added
        // refid=11.
        assertEquals("cid.c.1000:1001", chat.getStringExtra("thread_id"));
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001&refid=11", chat.getStringExtra("url"));

        // Site notification links are paths; prefixing the host gives the full URL whose hashCode
        // is the notification id, so each distinct link gets its own notification.
        String link = "https://m.facebook.com" + comment.link;
        Notification general = shadowOf(notifications).getNotification(link.hashCode());
        assertEquals("Messenger", shadowOf(general).getContentTitle());
        assertEquals(comment.text, shadowOf(general).getContentText());
        assertEquals(R.drawable.ic_stat_notifications, general.getSmallIcon().getResId());
        assertEquals("from_notification", tap(general).getAction());
        assertEquals(MessengerActivity.class.getName(), tap(general).getComponent().getClassName());
        assertEquals(link, tap(general).getStringExtra("notify_url"));
        // Both times are saved so that later runs post only what is newer than them.
        assertEquals(messageTime, AppPreferences.INSTANCE.getLastMessageTime());
        assertEquals(comment.time / 1000 * 1000, AppPreferences.INSTANCE.getLastNotificationTime());

        // Nothing newer: no new notification.
        service.onHandleIntent(new Intent());
        // Still two: the one message notification and the one site notification from the first
        // run.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void newGroupMessageOpensTheGroupAndEachNotificationKeepsItsOwnLink() {
        // The first run consumes everything already on the server; the group message and poke
        // added next are newer than the stored times.
        service.onHandleIntent(new Intent());
        MessengerState state = server.messenger;
        state.addMessage(state.find("2001"), "1003", "Bring water", System.currentTimeMillis());
        state.find("2001").unreadCount = 1;
        MessengerState.SiteNotification poke = new MessengerState.SiteNotification();
        poke.text = "Bea Lindqvist poked you.";
        poke.link = "/pokes/";
        poke.fromId = "1001";
        poke.time = System.currentTimeMillis();
        poke.unread = true;
        state.notifications.add(poke);

        service.onHandleIntent(new Intent());

        Intent chat = tap(shadowOf(notifications).getNotification(ReadRssService.mMessageNotifId));
        assertEquals("2001", chat.getStringExtra("thread_fbid"));
        // groupId 1 and the thread name tell ChatActivity it is opening a group.
        assertEquals(1, chat.getIntExtra("groupId", 0));
        assertEquals("Weekend hike", chat.getStringExtra("thread_name"));
        String first = "https://m.facebook.com" + state.notifications.get(0).link;
        // The earlier site notification and the poke keep separate ids, each with its own
        // notify_url.
        assertEquals(first, tap(shadowOf(notifications).getNotification(first.hashCode())).getStringExtra("notify_url"));
        assertEquals("https://m.facebook.com/pokes/", tap(shadowOf(notifications).getNotification("https://m.facebook.com/pokes/".hashCode())).getStringExtra("notify_url"));
    }

    @Test
    public void noCookieOfflineOrForegroundRunsScrapeNothingButAPushRunChecksNotificationsAlone() {
        ValbeViaApp.onRunning = true;
        service.onHandleIntent(new Intent());
        ValbeViaApp.onRunning = false;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.onHandleIntent(new Intent());
        assertEquals(0, scrapes());

        // A push run checks the notifications first, even offline or in the foreground.
        ValbeViaApp.onRunning = true;
        service.onHandleIntent(new Intent().putExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, true));
        // Exactly one page request, to the notifications page, and it posted one notification
        // despite being offline and in the foreground.
        assertEquals(1, scrapes());
        assertEquals("m.facebook.com/notifications", server.calls.get(0).hostPath);
        assertEquals(1, shadowOf(notifications).size());

        CookieManager.getInstance().removeAllCookies(null);
        service.onHandleIntent(new Intent().putExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, true));
        // Without the cookie even a push run makes no page request, so the count stays at 1.
        assertEquals(1, scrapes());
    }
}
