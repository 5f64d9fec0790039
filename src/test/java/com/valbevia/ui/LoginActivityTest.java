/*
 * Drives the login screen under Robolectric against a local server that is started before each
 * test and stopped after it. The tests cover the tutorial pager, login while offline, sign-in
 * through the page's cookies, stored-cookie shortcuts and the update check. Each test builds the
 * screen with setup(), acts on its views, then idles the main looper so that posted work runs
 * before it asserts. Results are read from the session and preferences singletons, the cookie
 * manager and the Robolectric shadows. The update check runs on AsyncTask's serial executor, so
 * the tests and tearDown wait for it through awaitUpdateCheck before looking at its effects or
 * stopping the server.
 */
package com.valbevia.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.server.StandInServer;
import com.valbevia.services.FastServerConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.await;
import static com.valbevia.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A fresh server for each test; tests fill its update and remoteConfig maps to shape the
     * answers the screen receives.
     */
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, because building the screen already starts the
        // update check against this server.
        server = new StandInServer().start();
    }

    @After
    public void tearDown() throws Exception {
        // No update check may outlive the server: it would ask the real host in the next test.
        awaitUpdateCheck();
        // Stopped only after the pending update task has drained, so the task cannot reach a
        // server that is gone.
        server.stop();
    }

    @Test
    public void firstStartShowsTutorialWhoseDotsFollowThePageAndSkipJumpsToLogin() {
        // setup() runs create, start and resume, so the pager, adapter and buttons are live before
        // the first assertion.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Three tutorial pages, starting at page 0, with the login button hidden until the last
        // page is reached.
        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals(0, activity.pager.getCurrentItem());
        TextView title = (TextView) activity.pager.getChildAt(0).findViewById(R.id.tutorial_title);
        assertEquals(activity.getString(R.string.title1), title.getText().toString());
        assertEquals(View.GONE, activity.loginButton.getVisibility());

        // The shadow records which drawable resource created each indicator image, so the dots are
        // checked by resource id: on page 1 the first dot is unselected and the second selected.
        activity.pager.setCurrentItem(1);
        assertEquals(R.drawable.non_selected_dot, shadowOf(activity.indicator1.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.selected_dot, shadowOf(activity.indicator2.getDrawable()).getCreatedFromResId());

        // Skip jumps straight to the last page (index 2 of the 3) and swaps the skip button and
        // dots for the login button.
        activity.skipButton.performClick();
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.loginButton.getVisibility());
        assertEquals(View.GONE, activity.skipButton.getVisibility());
        assertEquals(View.GONE, activity.viewPagerCountDots.getVisibility());
    }

    @Test
    public void loginOfflineShowsConnectionFailedAndNoDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the screen treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Skip comes first, as a user must reach the last page to see the login button.
        activity.skipButton.performClick();
        activity.loginButton.performClick();
        // Drains posted work, such as a fragment commit, so the absence of the dialog below is
        // meaningful.
        ShadowLooper.idleMainLooper();

        // The failure text is searched anywhere under the root view, and no login dialog fragment
        // may have been committed.
        assertNotNull(findText(activity.findViewById(R.id.root), activity.getString(R.string.ConnectionFailed)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogLoginFragment"));
    }

    @Test
    public void signInPageCookieWithCUserStoresSessionAndGoesHome() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.skipButton.performClick();
        activity.loginButton.performClick();
        ShadowLooper.idleMainLooper();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DialogLoginFragment");
        // The dialog fragment's root view is the WebView itself; its first load must be the site's
        // login page.
        WebView webView = (WebView) dialog.getView();
        assertEquals("https://m.facebook.com/login.php", shadowOf(webView).getLastLoadedUrl());
        // The sign-in page sets the site's cookies, then finishes loading.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1000");
        CookieManager.getInstance().setCookie("https://m.facebook.com", "xs=1");
        // Robolectric loads no page, so the test calls the client's onPageFinished directly, after
        // the cookies are already in place.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.facebook.com/home.php");
        ShadowLooper.idleMainLooper();

        // The site cookie is copied into the session, and the user id is taken from the c_user
        // value: c_user=1000 gives "1000".
        assertTrue(AppSession.CURRENT.getCookie().contains("c_user=1000"));
        assertEquals("1000", AppSession.CURRENT.getUserId());
        // A successful login starts the notification service with its action, opens the messages
        // screen, finishes this one and clears the first-run flag.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FastServerConnection.class.getName(), service.getComponent().getClassName());
        assertEquals("create_user_notification", service.getAction());
        assertEquals(MessengerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(AppPreferences.INSTANCE.isFist());
        // The CSS values were empty, so the remote config is fetched and stored.
        await(() -> server.remoteConfig.get("css_thread_list").equals(AppPreferences.INSTANCE.getCssThreadList()));
        assertEquals(server.remoteConfig.get("css_feeds"), AppPreferences.INSTANCE.getCssFeeds());
        assertEquals(server.remoteConfig.get("javascript_1"), AppPreferences.INSTANCE.getJavascript1());
    }

    @Test
    public void storedCookieWithCUserGoesStraightHome() throws Exception {
        // Set before the screen is built, so onCreate finds a signed-in cookie and skips the
        // tutorial.
        AppSession.CURRENT.setCookie("c_user=1000; xs=1");
        // A different package would normally bring an update dialog; it serves here to show that
        // nothing appears once the screen has finished.
        server.update.put("new_package", "com.valbevia.next");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("1000", AppSession.CURRENT.getUserId());
        assertEquals(MessengerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The update answer comes after the screen has gone: no dialog on the finished screen.
        awaitUpdateCheck();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedCookieWithoutCUserLogsOutAndShowsTutorial() {
        // A cookie without c_user counts as signed out: the session cookie and the site cookie are
        // cleared, nothing is started and the tutorial shows.
        AppSession.CURRENT.setCookie("xs=1");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(AppSession.CURRENT.getCookie() == null || AppSession.CURRENT.getCookie().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(3, activity.pager.getAdapter().getCount());
        activity.skipButton.performClick();
        assertEquals(View.VISIBLE, activity.loginButton.getVisibility());
    }

    @Test
    public void anotherPackageOffersTheUpdateAndStoresTheFlags() throws Exception {
        // The update answer names another package and sets values for the three flags the screen
        // stores.
        server.update.put("new_package", "com.valbevia.next");
        server.update.put("holidays", false);
        server.update.put("support_pro", false);
        server.update.put("ad_type", "Facebook");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitUpdateCheck();

        // The flags are stored from the answer: both false and the ad type string unchanged.
        assertFalse(AppPreferences.INSTANCE.isHolidays());
        assertFalse(AppPreferences.INSTANCE.isSupportPro());
        assertEquals("Facebook", AppPreferences.INSTANCE.getAdType());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valbevia.next", store.getDataString());
        assertTrue(activity.isFinishing());

        // With no store app the dialog still leaves.
        shadowOf(activity.getApplication()).checkActivities(true);
        // A new screen runs its own update check, so a new dialog appears for the second click.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitUpdateCheck();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateAnswerMissingAKeyChangesNothing() throws Exception {
        server.update.put("new_package", "com.valbevia.next");
        server.update.put("holidays", false);
        // With support_pro missing from the answer, the screen stores no flags and offers no
        // update.
        server.update.remove("support_pro");
        Robolectric.buildActivity(LoginActivity.class).setup().get();
        awaitUpdateCheck();

        // holidays stays at its default (true): nothing was stored.
        assertTrue(AppPreferences.INSTANCE.isHolidays());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pageTransformerFadesARecreatedFirstPage() {
        // The transformer is tested on its own, without a pager, by calling transformPage with
        // chosen positions.
        LoginActivity.IntroPageTransformer transformer = new LoginActivity.IntroPageTransformer();
        ViewGroup parent = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
        View first = page(parent);
        // The first page is moved half-way and then back to 0.0, as when the pager leaves it and
        // returns.
        transformer.transformPage(first, 0.5F);
        transformer.transformPage(first, 0.0F);
        // The pager recreates page 0 after it was left; the new page's views must move.
        View recreated = page(parent);
        transformer.transformPage(recreated, 0.5F);

        assertEquals(0.5F, recreated.findViewById(R.id.imageView).getAlpha(), 0.001F);
        assertEquals(0.5F, recreated.findViewById(R.id.tutorial_title).getAlpha(), 0.001F);
    }

    /**
     * Inflates a tutorial page without attaching it (attachToRoot false) and tags it 0, as the
     * pager's first page.
     */
    static View page(ViewGroup parent) {
        View view = android.view.LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_tutorial, parent, false);
        view.setTag(0);
        return view;
    }

    /** The update task runs on AsyncTask's serial executor: a task queued after it runs once it is done. */
    static void awaitUpdateCheck() throws InterruptedException {
        // The latch opens when the queued runnable runs, that is, after every task queued before
        // it.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The 30-second bound makes a stuck task fail the test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, so idling it lets the task's results reach
        // the screen.
        ShadowLooper.idleMainLooper();
    }
}
