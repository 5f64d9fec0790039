/*
 * Drives MyFirebaseMessagingService.onMessageReceived with push payloads whose JSON sits under the
 * data key "map", and checks three outcomes: counters posted on the default EventBus,
 * notifications held by the Robolectric NotificationManager shadow, and service start requests for
 * ReadRssService. The static ValbeViaApp.onRunning flag chooses foreground or background handling,
 * and AppPreferences holds the user id and the last message time, so each test sets the flag
 * before every push. setUp registers the Counters subscriber and tearDown unregisters it, so
 * events are only collected while a test runs.
 */
package com.valbevia.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valbevia.ValbeViaApp;
import com.valbevia.event.UiEvent;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.server.StandInServer;
import com.valbevia.services.ReadRssService;
import com.valbevia.ui.MessengerActivity;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Records each bus event as one string, so a test can check the order and number of events
     * with a single list comparison; a counter push in the foreground yields "notifications 3"
     * then "messages 2".
     */
    public static class Counters {
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(UiEvent.CountMessageNotificationsEvent event) {
            seen.add("messages " + event.count);
        }

        @Subscribe
        public void onEvent(UiEvent.CountNotificationsEvent event) {
            seen.add("notifications " + event.count);
        }
    }

    /**
     * Tests derive variants with String.replace, which edits every occurrence, so the exact link
     * and text strings they replace must appear only in the fields meant to change.
     */
    static final String MESSAGE = "{\"is_message\":true,\"time\":1500000000000,\"title\":\"Bea Lindqvist\",\"text\":\"See you\","
            + "\"link\":\"https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001\",\"avatar_url\":\"https://graph.facebook.com/1001/picture\"}";

    StandInServer server;
    Counters counters = new Counters();
    MyFirebaseMessagingService service;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // The id "1000" is the first user id inside MESSAGE's thread link; the first test later
        // clears it to show that nothing is notified without a stored user.
        AppPreferences.INSTANCE.setUserId("1000");
        EventBus.getDefault().register(counters);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(counters);
        server.stop();
    }

    /**
     * Wraps a JSON string the way the service reads it: a single data entry keyed "map".
     */
    void push(String map) {
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("map", map)));
    }

    /**
     * Pops the next start request from the service shadow, so consecutive calls check consecutive
     * starts; it asserts the target is ReadRssService with the push flag set.
     */
    Intent startedCheck() {
        Intent intent = shadowOf(service).getNextStartedService();
        assertEquals(ReadRssService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(ReadRssService.IS_FROM_FIREBASE_NOTFI, false));
        return intent;
    }

    @Test
    public void messagePushStoresTheTimeCountsAndNotifiesOnlyInTheBackground() {
        // In the foreground a message push still stores its time and posts the message counter,
        // but shows no notification.
        ValbeViaApp.onRunning = true;
        push(MESSAGE);
        assertEquals(1500000000000L, AppPreferences.INSTANCE.getLastMessageTime());
        assertEquals(0, shadowOf(notifications).size());

        ValbeViaApp.onRunning = false;
        push(MESSAGE);
        // One count per push: the foreground push and the background push each posted a messages
        // count of 1.
        assertEquals(Collections.nCopies(2, "messages 1"), counters.seen);
        String link = "https://m.facebook.com/messages/read/?tid=cid.c.1000%3A1001";
        // The notification id is the link's String.hashCode(), so later notifications for the same
        // thread replace this one rather than stacking.
        Notification notification = shadowOf(notifications).getNotification(link.hashCode());
        assertEquals("Bea Lindqvist", shadowOf(notification).getContentTitle());
        assertEquals("See you", shadowOf(notification).getContentText());
        assertEquals(1500000000000L, notification.when);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessengerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("from_notification", tap.getAction());
        assertEquals(link, tap.getStringExtra("notify_url"));

        // Without a link it takes the message slot; without a stored user nothing shows.
        push(MESSAGE.replace(link, ""));
        // The linkless push got a different id, so a second notification exists while the
        // link-keyed one still carries the original link.
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(link, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notify_url"));
        AppPreferences.INSTANCE.setUserId("");
        push(MESSAGE.replace("See you", "Later"));
        // With an empty user id the "Later" push replaced nothing: the stored notification still
        // reads "See you".
        assertEquals("See you", shadowOf(shadowOf(notifications).getNotification(link.hashCode())).getContentText());
    }

    @Test
    public void counterPushPostsCountersInTheForegroundAndStartsTheCheckInTheBackground() {
        ValbeViaApp.onRunning = true;
        // The unread field feeds the notifications counter and unread_mess the messages counter,
        // posted in that order.
        push("{\"is_message\":false,\"unread\":3,\"unread_mess\":2}");
        assertEquals(java.util.Arrays.asList("notifications 3", "messages 2"), counters.seen);
        assertNull(shadowOf(service).getNextStartedService());

        // In the background the same counter push posts no counters and starts the check instead,
        // so the list still holds only the two foreground entries.
        ValbeViaApp.onRunning = false;
        push("{\"is_message\":false,\"unread\":3,\"unread_mess\":2}");
        startedCheck();
        assertEquals(2, counters.seen.size());
    }

    @Test
    public void badJsonFallsBackToTheCheck() {
        ValbeViaApp.onRunning = true;
        // Truncated JSON cannot be parsed, so even in the foreground the service falls back to
        // starting the check; a non-message push without unread fields does the same, and neither
        // posts a counter.
        push("{\"is_message\":tru");
        startedCheck();
        push("{\"is_message\":false}");
        startedCheck();
        assertTrue(counters.seen.isEmpty());
    }
}
