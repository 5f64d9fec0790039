/*
 * Drives the main messages screen under Robolectric against a local server, with the session
 * signed in before each test. The tests cover the WebView hooks, the script bridge registered as
 * "adv", intents arriving at the screen, toolbar and drawer menus, back handling, scheduling of
 * the background check, the PIN lock and in-app purchase. open() destroys any previous screen,
 * builds a new one from an intent and drains the main looper; the controller field keeps the
 * current screen so that tearDown can end it. The helpers longPress, pick, settle and confirm
 * reproduce dialog taps and frame-by-frame drawer motion, which Robolectric does not run on its
 * own. Outcomes are read from the shadows (started intents, loaded URLs, evaluated scripts), the
 * preferences and session singletons, and the server's recorded calls and messenger state.
 */
package com.valbevia.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.valbevia.R;
import com.valbevia.ValbeViaApp;
import com.valbevia.iap.IabHelper;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.receiver.BootCompletedIntentReceiver;
import com.valbevia.server.MessengerState;
import com.valbevia.server.StandInServer;
import com.valbevia.services.ReadRssService;
import com.valbevia.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.assertOnlyTheSiteGetsTheLocation;
import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.findText;
import static com.valbevia.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    StandInServer server;
    /**
     * Holds the screen built last, or null before the first open; open and tearDown both end it
     * through the full lifecycle.
     */
    ActivityController<MessengerActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // Each test starts from a signed-in session, because the screen expects one.
        signIn();
        // These statics outlive a single test in the shared JVM, so they are reset to keep one
        // test's values out of the next.
        ValbeViaApp.onRunning = false;
        BootCompletedIntentReceiver.mgr = null;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Pause, stop and destroy end the screen's lifecycle, so its listeners and posted work
            // do not reach later tests.
            controller.pause().stop().destroy();
        }
        // Clears any simulated purchase, so the next test starts unpaid.
        IabHelper.setTestPurchase(null);
        server.stop();
    }

    MessengerActivity open(Intent intent) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A null intent builds the plain launch; setup() runs the screen through resume.
        controller = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
        // Drains work posted during startup, such as the first page load and dialogs.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    Intent next(MessengerActivity activity) {
        // Returns and consumes the next intent started by the screen, or null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    MessengerActivity.MessengerScriptInterface bridge(MessengerActivity activity) {
        // The screen registers its bridge object on the WebView under the name "adv", which is the
        // name the page's script calls.
        return (MessengerActivity.MessengerScriptInterface) shadowOf(activity.webView).getJavascriptInterface("adv");
    }

    /** Long-presses the thread in the page, as its script does, and picks an entry of the menu shown. */
    static void longPress(MessengerActivity.MessengerScriptInterface adv, String tid, String fbid, int group, int entry) {
        // The bridge receives a relative thread link, the fbid and a group flag (0 for a
        // one-to-one chat, 1 for a group) and shows a list dialog.
        adv.openLongPressThreadLink("/messages/read/?tid=" + tid, fbid, group);
        ShadowLooper.idleMainLooper();
        pick(entry);
    }

    /** Picks an entry of the shown list dialog as a tap on its row does. */
    static void pick(int index) {
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list's RecyclerView has no layout pass in tests, so it is measured and laid out by
        // hand; without this, findViewHolderForAdapterPosition finds no row to click.
        list.getRecyclerView().measure(0, 0);
        list.getRecyclerView().layout(0, 0, 480, 2000);
        list.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the drawer slide to its end, frame by frame, as drawing the window would. */
    static void settle(MessengerActivity activity) {
        // 50 frames of 20 ms advance about one second of animation, and computeScroll moves the
        // drawer each frame, so it ends fully open or closed.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            activity.drawer.computeScroll();
        }
    }

    static void confirm(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensTheMessagesPageWithHeaderDrawerFontSizeAndAsksThePageForAMissingToken() {
        // With no token stored, the screen later asks the page to report it through the bridge;
        // the 3-second idle below lets that request fire.
        AppSession.CURRENT.setFbDtsg(null);
        AppSession.CURRENT.setFullName("Alex Moreau");
        // Font size 2 gives a text zoom of 125, and the quick bar preference posts notification
        // 1000.
        AppPreferences.INSTANCE.setFontSize(2);
        AppPreferences.INSTANCE.setQuickBar(true);
        MessengerActivity activity = open(null);

        assertEquals(activity.getString(R.string.menu_messages), activity.toolbar.getTitle().toString());
        assertEquals("https://m.facebook.com/messages", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(125, activity.webView.getSettings().getTextZoom());
        assertNotNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000));
        // On an early open the drawer starts open, and the header shows the stored full name.
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Alex Moreau", ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.name)).getText().toString());
        // A click on the header opens the profile page in a new screen.
        activity.navigationView.getHeaderView(0).findViewById(R.id.header).performClick();
        assertEquals("https://m.facebook.com/profile.php", next(activity).getStringExtra("url"));

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("adv.fbDtsg(fb_dtsg)"));

        // The third open leaves the drawer closed.
        AppPreferences.INSTANCE.increaseOpenApps();
        activity = open(null);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void offlineLoadsTheErrorPage() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the bundled error page is loaded instead of the messages page.
        shadowOf(cm).setActiveNetworkInfo(null);
        MessengerActivity activity = open(null);

        assertEquals("file:///android_asset/error.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageHooksThemeTheFirstStyleSheetStripThreadUrlsAndInjectCss() throws Exception {
        // Theme 2 selects the dark stylesheet, which appears in the hooked CSS body.
        AppPreferences.INSTANCE.setThemes(2);
        MessengerActivity activity = open(null);
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Starting a page shows the refresh spinner until the page finishes.
        client.onPageStarted(web, "https://m.facebook.com/messages/read/?tid=1", null);
        assertTrue(activity.swipeRefreshLayout.isRefreshing());
        // Only the hooks stylesheet is replaced: its body starts with a comment naming its URL,
        // adds the theme CSS and header offset, and ends with the first font-style value. Any
        // other stylesheet returns null and loads normally.
        WebResourceResponse css = client.shouldInterceptRequest(web, "https://static.xx.fbcdn.net/rsrc.php/hooks.css");
        String body = Utils.convertStreamToString(css.getData());
        assertTrue(body.startsWith("/* static.xx.fbcdn.net/rsrc.php/hooks.css */"));
        assertTrue(body.contains(Utils.getTheme("dark.css") + "#header{margin-top:-46px"));
        assertTrue(body.endsWith("font-family: " + activity.getResources().getStringArray(R.array.pref_font_style_values)[0] + " !important;}"));
        assertNull(client.shouldInterceptRequest(web, "https://static.xx.fbcdn.net/rsrc.php/other.css"));

        // A thread link with a query is reloaded as its bare path, so the refid part is dropped.
        client.onLoadResource(web, "https://m.facebook.com/messages/thread/2001/?refid=11");
        ShadowLooper.idleMainLooper();
        assertEquals("https://m.facebook.com/messages/thread/2001/", shadowOf(web).getLastLoadedUrl());

        // Finishing a share page hides the spinner and injects the top-bar CSS, while finishing
        // the messages page runs a javascript: URL and asks for the token again.
        client.onPageFinished(web, "https://m.facebook.com/sharer.php?u=x");
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertEquals(Utils.injectCss("web/showtopbar.css", activity), shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "https://m.facebook.com/messages");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("adv.fbDtsg(fb_dtsg)"));

        // Page titles are ignored, and the toolbar keeps the messages title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Facebook");
        assertEquals(activity.getString(R.string.menu_messages), activity.toolbar.getTitle().toString());
    }

    @Test
    public void onlyTheSiteGetsTheLocation() {
        MessengerActivity activity = open(null);
        // The shared helper checks that geolocation requests are granted only to the site's
        // origin.
        assertOnlyTheSiteGetsTheLocation(activity.webView);
    }

    @Test
    public void incomingShareSiteLinkAndNotificationOpenTheirScreens() {
        // The first URL in the shared text is URL-encoded into the sharer link as u, with the
        // subject as t: "?b=1&c=2" becomes %3Fb%3D1%26c%3D2, and a missing subject leaves t empty.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look at this https://example.com/a")
                .putExtra(Intent.EXTRA_SUBJECT, "Title");
        Intent started = next(open(share));
        assertEquals(OnePageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fexample.com%2Fa&t=Title", started.getStringExtra("url"));
        started = next(open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.com/a?b=1&c=2")));
        assertEquals("https://m.facebook.com/sharer.php?u=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1%26c%3D2&t=", started.getStringExtra("url"));

        // A VIEW intent for the site's host opens it in a single-page screen, while a link that
        // names the site only in its path opens nothing.
        started = next(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/42"))));
        assertEquals(OnePageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.facebook.com/groups/42", started.getStringExtra("url"));
        assertNull(next(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/facebook.com")))));

        // A story notification opens the feeds screen at tab index 2, while a message-thread
        // notification starts nothing, as that thread belongs on this screen.
        started = next(open(new Intent("from_notification").putExtra("notify_url", "https://m.facebook.com/story.php?story_fbid=3002")));
        assertEquals(SlidingFeedsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index", -1));
        assertNull(next(open(new Intent("from_notification").putExtra("notify_url", "https://m.facebook.com/messages/read/?tid=1"))));
    }

    @Test
    public void menuAndDrawerItemsOpenWhatTheySay() {
        MessengerActivity activity = open(null);
        ShadowActivity shadow = shadowOf(activity);

        // Each toolbar item either starts its screen, carrying the URL and title extras, or acts
        // on the WebView (the spam folder load, or one reload).
        shadow.clickMenuItem(R.id.buddylist);
        Intent started = next(activity);
        assertEquals(OnePageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://m.facebook.com/buddylist.php", started.getStringExtra("url"));
        assertEquals(activity.getString(R.string.menu_online), started.getStringExtra("title"));
        shadow.clickMenuItem(R.id.menu_thread_colors);
        assertEquals(ListThreadColorActivity.class.getName(), next(activity).getComponent().getClassName());
        shadow.clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_spam_messages);
        assertEquals("https://m.facebook.com/messages/?folder=spam&refid=11", shadowOf(activity.webView).getLastLoadedUrl());
        shadow.clickMenuItem(R.id.refresh_messenger);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // This drawer item closes the drawer, and settle runs the closing frames before the feeds
        // screen at index 3 is checked.
        activity.navigationView.getMenu().performIdentifierAction(R.id.fb_settings, 0);
        settle(activity);
        started = next(activity);
        assertEquals(SlidingFeedsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("index", -1));
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_on_this_day, 0);
        started = next(activity);
        assertEquals("https://m.facebook.com/onthisday", started.getStringExtra("url"));
        assertEquals(activity.getString(R.string.menu_on_this_day), started.getStringExtra("title"));
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // The share item starts a chooser, and the inner EXTRA_INTENT carries the SEND intent.
        Intent send = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Exit finishes the screen instead of only going back.
        shadow.clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressArchivesOrMarksUnreadOnTheServerThenReloadsWithASnackbar() throws Exception {
        final MessengerActivity activity = open(null);
        MessengerActivity.MessengerScriptInterface adv = bridge(activity);
        // A one-to-one thread (group 0) gets a menu of three entries.
        adv.openLongPressThreadLink("/messages/read/?tid=cid.c.1000%3A1001", "1001", 0);
        ShadowLooper.idleMainLooper();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, list.getItems().size());
        // While the list shows, a tap on a thread opens nothing.
        adv.openMessageLink("/messages/read/?tid=cid.c.1000%3A1001", "1001", 0, "Bea");
        assertNull(next(activity));

        // Entry 0 archives the thread on the server; on success a snackbar appears and the page
        // reloads once.
        pick(0);
        await(() -> findText(activity.coordinatorLayout, "Archived success.") != null);
        assertTrue(server.messenger.find("1001").archived);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // Entry 2 marks the thread unread: the server's unread count becomes 1 and a second reload
        // follows.
        longPress(adv, "cid.c.1000%3A1002", "1002", 0, 2);
        await(() -> shadowOf(activity.webView).getReloadInvocations() == 2);
        assertEquals(1, server.messenger.find("1002").unreadCount);
    }

    @Test
    public void longPressOnAGroupDeletesOrLeavesOnlyAfterConfirm() throws Exception {
        // The group is created on the server and kept, so the test can check its participants
        // after leaving.
        final MessengerState.ChatThread club = server.messenger.group("2002", "Book club", "1000", "1001", "1003");
        final MessengerActivity activity = open(null);
        MessengerActivity.MessengerScriptInterface adv = bridge(activity);
        // A group (flag 1) gets a menu of four entries.
        adv.openLongPressThreadLink("/messages/read/?tid=cid.g.2001", "2001", 1);
        ShadowLooper.idleMainLooper();
        assertEquals(4, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
        // Entry 1 asks for confirmation first; NEGATIVE sends nothing, which the single delete
        // call counted below proves.
        pick(1);
        confirm(DialogAction.NEGATIVE);
        longPress(adv, "cid.g.2001", "2001", 1, 1);
        confirm(DialogAction.POSITIVE);
        await(() -> findText(activity.coordinatorLayout, "Delete successfully.") != null);
        assertNull(server.messenger.find("2001"));
        assertEquals(1, count(server, "delete_thread.php"));

        // Entry 2 leaves the group after confirmation, which removes user 1000 from its
        // participants.
        longPress(adv, "cid.g.2002", "2002", 1, 2);
        confirm(DialogAction.POSITIVE);
        await(() -> findText(activity.coordinatorLayout, "Leave successfully.") != null);
        assertFalse(club.participantIds.contains("1000"));
    }

    /**
     * Counts recorded server calls whose host and path end with the given suffix.
     */
    static int count(StandInServer server, String path) {
        int found = 0;
        for (StandInServer.Call call : server.calls) {
            if (call.hostPath.endsWith(path)) {
                found++;
            }
        }
        return found;
    }

    @Test
    public void bridgeStoresARefreshedTokenFetchesTheUserAndOpensLinks() throws Exception {
        MessengerActivity activity = open(null);
        MessengerActivity.MessengerScriptInterface adv = bridge(activity);
        // A refreshed token is stored and then used to fetch the user: the last server call
        // carries it as fb_dtsg, and the fetched name and user name are saved.
        adv.fbDtsg("dtsg2");
        assertEquals("dtsg2", AppSession.CURRENT.getFbDtsg());
        await(() -> "Alex Moreau".equals(AppSession.CURRENT.getFullName()));
        assertEquals("alex.moreau", AppSession.CURRENT.getUserName());
        assertEquals("dtsg2", server.calls.get(server.calls.size() - 1).param("fb_dtsg"));
        // The drawer header is refreshed after a delay, so 3 seconds are idled before it is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Alex Moreau", ((TextView) activity.navigationView.getHeaderView(0).findViewById(R.id.name)).getText().toString());

        // A thread tap opens the chat with the full site URL, the group flag, the tid value
        // without the trailing refid, the name and the fbid.
        adv.openMessageLink("/messages/read/?tid=cid.g.2001&refid=11", "2001", 1, "Weekend hike");
        Intent chat = next(activity);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://m.facebook.com/messages/read/?tid=cid.g.2001&refid=11", chat.getStringExtra("url"));
        assertEquals(1, chat.getIntExtra("groupId", -1));
        assertEquals("cid.g.2001", chat.getStringExtra("thread_id"));
        assertEquals("Weekend hike", chat.getStringExtra("thread_name"));
        assertEquals("2001", chat.getStringExtra("thread_fbid"));
        // Relative links are prefixed with the site's mobile host.
        adv.openLink("/profile.php?id=1001");
        assertEquals("https://m.facebook.com/profile.php?id=1001", next(activity).getStringExtra("url"));

        // A text tap copies the text to the clipboard and shows a single toast.
        adv.onTextClicked("12:30 at the usual place");
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12:30 at the usual place", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        // Passing true to makeToast gives a long toast.
        adv.makeToast("Hi", true);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void toolbarButtonGoesBackOrTogglesTheDrawerAndScrollingLoadsOlderThreadsOnceInAWhile() {
        MessengerActivity activity = open(null);
        View button = null;
        // The navigation button is the toolbar's ImageButton child, found by scanning the
        // children; the last match is kept.
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton) {
                button = activity.toolbar.getChildAt(i);
            }
        }
        // The drawer starts open, so the first press closes it and the second opens it again; once
        // the WebView can go back, a press goes back instead.
        button.performClick();
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        button.performClick();
        settle(activity);
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(activity.webView).setCanGoBack(true);
        button.performClick();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // Scrolling evaluates the see-older-threads script after 200 ms. A second scroll 300 ms
        // later adds nothing, so "mark" stays last, but a scroll at 2000 ms loads older threads
        // again.
        activity.webView.scrollTo(0, 400);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("#see_older_threads a"));
        activity.webView.evaluateJavascript("mark", null);
        activity.webView.scrollTo(0, 500);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("mark", shadowOf(activity.webView).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        activity.webView.scrollTo(0, 600);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("#see_older_threads a"));
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenAsksForARatingOnTheFourthOpen() {
        // Three stored counts make this open the fourth, on which back asks for a rating instead
        // of finishing.
        for (int i = 0; i < 3; i++) {
            AppPreferences.INSTANCE.increaseValues(AppPreferences.VALUES_MESSENGER);
        }
        MessengerActivity activity = open(null);
        // Back closes an open drawer first, then goes back in the WebView if it can, and only then
        // shows the rating dialog.
        activity.onBackPressed();
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.INSTANCE.isRateApp());
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
        assertTrue(activity.isFinishing());

        // With no store app the rating still leaves.
        activity = open(null);
        // Set after open, so only the rating's store launch fails; showRate is called directly.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.showRate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTheBackgroundCheckAndItsAlarmOnlyWhenNotificationsOrMessagesAreOn() {
        // Messages stay on, so the background check service starts and an alarm repeats at the
        // stored notification interval.
        AppPreferences.INSTANCE.setEnableNotifications(false);
        open(null);
        assertEquals(ReadRssService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AppPreferences.INSTANCE.getIntervalNotifications(), alarm.getIntervalMs());

        // With both notifications and messages off, neither the service nor the alarm is started.
        AppPreferences.INSTANCE.setEnableMessages(false);
        open(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void lockAsksForThePinWhichUnlocksOnTheStoredCodeAndBackingOutFinishes() {
        AppPreferences.INSTANCE.setLockSecurity(true);
        AppPreferences.INSTANCE.setLockSecurityCode("2468");
        // With the lock on, the screen requests the PIN screen for a result, with type 4.
        MessengerActivity activity = open(null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomPinActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(4, asked.intent.getIntExtra("type", -1));

        CustomPinActivity pin = Robolectric.buildActivity(CustomPinActivity.class, asked.intent).setup().get();
        ((EditText) pin.findViewById(R.id.pin_code)).setText("1357");
        pin.findViewById(R.id.pin_confirm).performClick();
        assertEquals(pin.getString(R.string.pin_wrong), ((TextView) pin.findViewById(R.id.pin_error)).getText().toString());
        assertFalse(pin.isFinishing());
        ((EditText) pin.findViewById(R.id.pin_code)).setText("2468");
        pin.findViewById(R.id.pin_confirm).performClick();
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // RESULT_OK keeps the screen, while RESULT_CANCELED finishes it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // The "unlocked" state extra skips the PIN request.
        activity = open(new Intent().putExtra("state", "unlocked"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unpaidStoreKeepsTheAdsWhenTheSupportPromptsPurchaseEnds() {
        // Two open counts make this the third open, which asks for support; the four messenger
        // counts are set alongside.
        AppPreferences.INSTANCE.increaseOpenApps();
        AppPreferences.INSTANCE.increaseOpenApps();
        for (int i = 0; i < 4; i++) {
            AppPreferences.INSTANCE.increaseValues(AppPreferences.VALUES_MESSENGER);
        }
        MessengerActivity activity = open(null);
        // Without an upgrade, the banner shows and holds an AdView.
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());
        assertTrue(activity.adBanner.getChildAt(0) instanceof AdView);

        // The third open asks for support; Yes starts the purchase, which the store leaves unpaid.
        Dialog support = ShadowDialog.getLatestDialog();
        assertNotNull(findText(support.getWindow().getDecorView(), activity.getString(R.string.support_development_title)));
        ((AlertDialog) support).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferences.INSTANCE.isUpgraded());
        assertTrue(ValbeViaApp.isShowAds);
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.upgrade).isVisible());
    }

    @Test
    public void ownedOrBoughtUpgradeHidesTheBannerAndTheRemoveAdsItems() {
        // An owned upgrade found at startup hides the banner and both remove-ads items.
        IabHelper.setTestPurchase("premium_update_remove_ads");
        MessengerActivity activity = open(null);
        assertTrue(AppPreferences.INSTANCE.isUpgraded());
        assertFalse(ValbeViaApp.isShowAds);
        assertEquals(View.GONE, activity.adBanner.getVisibility());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.upgrade).isVisible());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.menu_remove_ads).isVisible());
    }

    @Test
    public void buyingTheUpgradeThanksAndHidesTheAds() {
        MessengerActivity activity = open(null);
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_remove_ads).isVisible());
        // The purchase is made available only after open, so the click buys it and the thank-you
        // dialog and hiding follow.
        IabHelper.setTestPurchase("premium_update_remove_ads");
        shadowOf(activity).clickMenuItem(R.id.menu_remove_ads);
        ShadowLooper.idleMainLooper();

        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.thank_support_message)));
        assertTrue(AppPreferences.INSTANCE.isUpgraded());
        assertEquals(View.GONE, activity.adBanner.getVisibility());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.menu_remove_ads).isVisible());
    }
}
