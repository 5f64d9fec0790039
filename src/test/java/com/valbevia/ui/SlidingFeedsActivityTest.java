/*
 * Exercises the feeds screen under Robolectric, with a test server started before and stopped
 * after each test, and the shared resource cache cleared so no test sees sheets fetched by
 * another. open() tears down any earlier controller, builds the screen with an index extra and
 * idles the looper; tests then read the web view's last loaded URL, click tabs and menu items, or
 * call the page bridge registered as "adv" through reflection, the way the page's scripts would.
 * The web view client is driven directly to check style-sheet theming and caching, link routing,
 * the location rule, and the photo collection that feeds the photo pager.
 */
package com.valbevia.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.R;
import com.valbevia.ValbeViaApp;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.server.StandInServer;
import com.valbevia.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.assertOnlyTheSiteGetsTheLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feeds screen as the Messages screen opens it: tabs over one web view, badges, menu, FAB,
 * Back, the themed CSS, link routing and the photo-set pager.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingFeedsActivityTest {

    /**
     * Style-sheet URL used by the theming test; its host and path reappear in the header comment
     * placed at the top of the themed sheet.
     */
    static final String CSS = "https://static.xx.fbcdn.net/rsrc.php/v3/a.css";

    /**
     * Its calls list records requests, which the CSS test counts to prove that a cached sheet
     * causes no new fetch.
     */
    StandInServer server;
    /**
     * Kept so open() and tearDown can pause, stop and destroy the previous screen before another
     * is built or the test ends.
     */
    ActivityController<SlidingFeedsActivity> controller;
    SlidingFeedsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // The cache is reached through the class, so it outlives a single test; clearing it makes
        // the first sheet request of each test a real fetch.
        ValbeViaApp.resourcesCache.clear();
    }

    @After
    public void tearDown() {
        // Null when the test never opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    SlidingFeedsActivity open(int index) {
        if (controller != null) controller.pause().stop().destroy();
        // The index extra picks the starting tab: 0 is the feed shown with the FAB, 1 the friends
        // page without it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlidingFeedsActivity.class).putExtra("index", index);
        controller = Robolectric.buildActivity(SlidingFeedsActivity.class, intent).setup();
        // Idling lets posted loads run, so lastUrl reflects the first page the screen asked for.
        ShadowLooper.idleMainLooper();
        return activity = controller.get();
    }

    String lastUrl() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    TextView badge(int tab) {
        return (TextView) activity.viewPagerTab.getTabAt(tab).findViewById(R.id.custom_tab_notification_mark);
    }

    Object adv() {
        // The object the screen registered on the web view under the name adv, which the page's
        // scripts call.
        return shadowOf(activity.webView).getJavascriptInterface("adv");
    }

    void call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Parameter types come from argument values: Integer maps to int and anything else to
        // String, so every argument must be one of those two for getMethod to find the bridge
        // method.
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : String.class;
        java.lang.reflect.Method m = adv().getClass().getMethod(method, types);
        // Lets the reflective call go through even if the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(adv(), args);
        // Bridge methods may hand their work to the main thread, so the looper is idled before the
        // caller checks views.
        ShadowLooper.idleMainLooper();
    }

    Menu menu() {
        return activity.toolbar.getMenu();
    }

    @Test
    public void opensTheThemedFeedWithFourIconTabsAndTheFab() {
        // Theme 2 is stored before opening, so the screen applies it while being created; the test
        // expects DraculaTheme.
        AppPreferences.INSTANCE.setThemes(2);
        open(0);

        assertEquals(R.style.DraculaTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(activity.getString(R.string.menu_news_feed), activity.getSupportActionBar().getTitle());
        assertEquals(4, activity.pager.getAdapter().getCount());
        // Expected icons for tabs 0 to 3 in order; the loop checks each icon and that every badge
        // starts hidden.
        int[] icons = {R.drawable.ic_newsfeed_white_24dp, R.drawable.ic_group_white_24dp, R.drawable.ic_notify_white_24dp, R.drawable.nav_drawer};
        for (int i = 0; i < 4; i++) {
            ImageView icon = (ImageView) activity.viewPagerTab.getTabAt(i).findViewById(R.id.custom_tab_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, badge(i).getVisibility());
        }
        assertEquals("https://m.facebook.com/", lastUrl());
        assertEquals(View.VISIBLE, activity.mFab.getVisibility());
    }

    @Test
    public void anIndexOpensItsTabsPageWithoutTheFabAndOfflineShowsTheErrorPage() {
        open(1);
        assertEquals(activity.getString(R.string.menu_friends), activity.getSupportActionBar().getTitle());
        // The loaded URL carries both the selector of the page's friend-requests link and the
        // requests path.
        assertTrue(lastUrl().contains("#requests_jewel > a") && lastUrl().contains("/friends/center/requests/"));
        assertEquals(View.GONE, activity.mFab.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next open() loads the bundled error page instead of the
        // site.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(0);
        assertEquals("file:///android_asset/error.html", lastUrl());
    }

    @Test
    public void tabsAndSwipesRunTheTabsScriptAndTheBridgeSetsBadgesAndCopiesText() throws Exception {
        open(0);
        activity.viewPagerTab.getTabAt(2).performClick();
        assertEquals(2, activity.pager.getCurrentItem());
        assertEquals(activity.getString(R.string.menu_notifications), activity.getSupportActionBar().getTitle());
        assertTrue(lastUrl().contains("#notifications_jewel > a"));
        assertEquals(View.GONE, activity.mFab.getVisibility());

        long t = SystemClock.uptimeMillis();
        // A drag from x=300 to x=10 with y almost fixed counts as a horizontal swipe and moves
        // from tab 2 to tab 3, running that tab's script.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 202, 0));
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, 204, 0));
        assertEquals(3, activity.pager.getCurrentItem());
        assertTrue(lastUrl().contains("#bookmarks_jewel > a"));

        // Counts arrive as strings; values above 9 show as 9+, so 12 gives "9+", while 2 and 3
        // show as they are.
        call("getFeedCount", "12");
        call("getFriends", "2");
        call("getNotifications", "3");
        call("getMessages", "5");
        assertEquals("9+", badge(0).getText().toString());
        assertEquals("2", badge(1).getText().toString());
        assertEquals("3", badge(2).getText().toString());
        assertEquals("5", activity.tvCountMessage.getText().toString());
        assertEquals(View.VISIBLE, activity.tvCountMessage.getVisibility());
        // A zero count or the text "undefined" hides the notifications badge and the message
        // counter.
        call("getNotifications", "0");
        call("getMessages", "undefined");
        assertEquals(View.GONE, badge(2).getVisibility());
        assertEquals(View.GONE, activity.tvCountMessage.getVisibility());
        // Going to the feed tab clears its badge.
        activity.viewPagerTab.getTabAt(0).performClick();
        assertEquals(View.GONE, badge(0).getVisibility());

        // The bridge copies the clicked text to the clipboard and confirms with a toast.
        call("onTextClicked", "Hello there");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());

        // The page's counter scripts ask the bridge for each count.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://m.facebook.com/home.php");
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("adv.getFriends("));
    }

    @Test
    public void menuOpensSectionsSearchesBlocksImagesAndGoesBackToMessages() {
        open(0);
        // performIdentifierAction runs the item's handler as a tap would; the groups item opens a
        // one-page screen with url and title extras.
        menu().performIdentifierAction(R.id.menu_groups, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.facebook.com/groups/?category=membership", next.getStringExtra("url"));
        assertEquals(activity.getString(R.string.menu_groups), next.getStringExtra("title"));

        menu().performIdentifierAction(R.id.menu_search, 0);
        assertTrue(lastUrl().contains("#search_jewel > a"));

        // Blocking images stores the flag, checks the menu item, stops automatic image loading and
        // reloads the page once.
        menu().performIdentifierAction(R.id.menu_block_images, 0);
        assertTrue(AppPreferences.INSTANCE.isBlockImages());
        assertTrue(menu().findItem(R.id.menu_block_images).isChecked());
        assertFalse(activity.webView.getSettings().getLoadsImagesAutomatically());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // The stored choice holds on the next opening.
        open(0);
        assertFalse(activity.webView.getSettings().getLoadsImagesAutomatically());
        assertTrue(menu().findItem(R.id.menu_block_images).isChecked());

        // The messenger item carries an action view, so that view is clicked rather than the item;
        // doing so finishes this screen.
        menu().findItem(R.id.menu_messenger).getActionView().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fabRefreshAndBack() throws Exception {
        open(0);
        // The FAB menu is opened first so its recent-stories button can be clicked; choosing it
        // also closes the menu.
        activity.mFab.open(false);
        activity.findViewById(R.id.recentStories).performClick();
        assertEquals("https://m.facebook.com/home.php?sk=h_chr&refid=8", lastUrl());
        assertFalse(activity.mFab.isOpened());
        activity.findViewById(R.id.jumpTop).performClick();
        assertEquals("javascript:scroll(0,0)", lastUrl());

        // The refresh listener sits in a private field of SwipeRefreshLayout, so it is read by
        // reflection to trigger a refresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(activity.swipeRefreshLayout);
        refresh.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // On tab 1 a refresh does not reload; it only stops the spinner, so the reload count stays
        // at 1.
        activity.viewPagerTab.getTabAt(1).performClick();
        activity.swipeRefreshLayout.setRefreshing(true);
        refresh.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());

        // With history available, Back goes back in the web view and hides the fullscreen button.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.btnFullscreen.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals(View.GONE, activity.btnFullscreen.getVisibility());

        shadowOf(activity.webView).setCanGoBack(false);
        // After onScroll(0, 300), Back loads the scroll-to-top script, and once the looper
        // advances 200 ms a reload follows; the screen stays open.
        activity.onScroll(0, 300);
        activity.onBackPressed();
        assertEquals("javascript:scroll(0,0)", lastUrl());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(2, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.isFinishing());

        // After onScroll(0, 0) and with no history, Back finishes the screen.
        activity.onScroll(0, 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStyleSheetOfAPageIsThemedFetchedOnceAndKept() throws Exception {
        // Theme 1 and font style 2 decide what is added to the fetched sheet: the black.css theme
        // text and a serif font rule at the end.
        AppPreferences.INSTANCE.setThemes(1);
        AppPreferences.INSTANCE.setFontStyle(2);
        open(0);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Only the first sheet requested after a page starts is themed; later sheets on the same
        // page return null and load normally.
        client.onPageStarted(activity.webView, "https://m.facebook.com/", null);

        String css = text(client.shouldInterceptRequest(activity.webView, CSS));
        assertTrue(css.startsWith("/* static.xx.fbcdn.net/rsrc.php/v3/a.css */"));
        assertTrue(Utils.getTheme("black.css").length() > 0 && css.contains(Utils.getTheme("black.css")));
        assertTrue(css.endsWith("body, div {font-family: serif !important;}"));
        assertNull(client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/v3/b.css"));
        // The stored entry begins with the same header, and the served text is that entry, a
        // newline, then the added rules.
        String stored = AppPreferences.INSTANCE.getThemeUrlCss(CSS);
        assertTrue(stored.startsWith("/* static.xx.fbcdn.net/rsrc.php/v3/a.css */") && css.startsWith(stored + "\n"));

        // The next page is themed from the cache, with no new request.
        int calls = server.calls.size();
        client.onPageStarted(activity.webView, "https://m.facebook.com/home.php", null);
        assertEquals(css, text(client.shouldInterceptRequest(activity.webView, CSS)));
        // A sheet stored by an earlier run is used as it is.
        AppPreferences.INSTANCE.setThemeUrlCss("https://static.xx.fbcdn.net/c.css", "stored{}");
        client.onPageStarted(activity.webView, "https://m.facebook.com/", null);
        assertTrue(text(client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/c.css")).startsWith("stored{}\n"));
        assertEquals(calls, server.calls.size());
    }

    static String text(WebResourceResponse response) {
        assertEquals("text/css", response.getMimeType());
        // The \A delimiter makes Scanner return the whole stream as a single token.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void linksGoToThePhotoViewTheSystemTheBrowserOrStay() {
        open(0);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // An image link opens the photo view and passes the URL unchanged as an extra.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://scontent.xx.fbcdn.net/v/t1/1_n.jpg?oh=1"));
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://scontent.xx.fbcdn.net/v/t1/1_n.jpg?oh=1", photo.getStringExtra("url"));

        // A listed scheme and a link without a host both go to the system.
        for (String url : Arrays.asList("mailto:a@b.example", "sms:123")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A messages link is consumed and replaced by a fixed messages URL loaded in the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/messages/?pageNum=2"));
        assertEquals("https://m.facebook.com/messages?stype=lo&refid=7&_rdr", lastUrl());
        // Returning false lets the web view load the link itself, here for a site page and for a
        // video file.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/groups/1"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://video.xx.fbcdn.net/v.mp4"));
        // A link on the desktop host is rewritten to the mobile host and loaded in place.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.facebook.com/events/1"));
        assertEquals("https://m.facebook.com/events/1", lastUrl());

        // The site's outbound redirect is unwrapped; outside links open in the app's browser.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://l.facebook.com/l.php?u=https%3A%2F%2Fnews.example%2Fa&amp;h=1"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The u parameter is URL-decoded and the trailing part after it dropped, leaving the plain
        // target.
        assertEquals("https://news.example/a", browser.getDataString());
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        assertEquals("https://news.example/a", shadowOf(page.webView).getLastLoadedUrl());

        // With in-app opening off, an outside link is sent as an implicit VIEW intent with no
        // component.
        AppPreferences.INSTANCE.setAllowInside(false);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://news.example/b"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertNull(outside.getComponent());
    }

    @Test
    public void onlyTheSiteGetsTheLocationAndALookAlikeHostOrALinkNoAppOpensLeavesTheView() {
        open(0);
        assertOnlyTheSiteGetsTheLocation(activity.webView);

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A host that only ends with the site's name counts as outside and opens the in-app
        // browser.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://notfacebook.com/a"));
        assertEquals(BrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // checkActivities(true) makes starting an unresolvable intent fail, yet the market link
        // must still be consumed so the view does not try to load it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example"));
    }

    @Test
    public void collectedPhotosOpenThePagerOnTheFirstOrTheClickedPhoto() throws Exception {
        open(0);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // After the looper advances 2500 ms, the collector script that calls adv.addPhoto has been
        // evaluated.
        client.onLoadResource(activity.webView, "https://m.facebook.com/photos/viewer/?photoset_token=a.1");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("adv.addPhoto("));

        call("addPhoto", "https://scontent.xx.fbcdn.net/1.jpg");
        call("addPhoto", "https://scontent.xx.fbcdn.net/2.jpg");
        // The repeated URL is dropped, so the set holds two photos in first-seen order.
        call("addPhoto", "https://scontent.xx.fbcdn.net/1.jpg");
        assertEquals(View.VISIBLE, activity.btnFullscreen.getVisibility());
        activity.btnFullscreen.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(777, all.requestCode);
        assertEquals(PhotoPagerActivity.class.getName(), all.intent.getComponent().getClassName());
        assertEquals(Arrays.asList("https://scontent.xx.fbcdn.net/1.jpg", "https://scontent.xx.fbcdn.net/2.jpg"), all.intent.getStringArrayListExtra("photo_url"));
        assertEquals(0, all.intent.getIntExtra("start_position", -1));
        // Opening the whole set starts at position 0 under the title Photos, with request code
        // 777.
        assertEquals("Photos", all.intent.getStringExtra("title_key"));

        // With an empty title, the clicked photo's index, 1, becomes the start position and the
        // title sent is Messenger.
        call("openPhoto", "https://scontent.xx.fbcdn.net/2.jpg", "");
        Intent clicked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, clicked.getIntExtra("start_position", -1));
        assertEquals("Messenger", clicked.getStringExtra("title_key"));
        PhotoPagerActivity pager = Robolectric.buildActivity(PhotoPagerActivity.class, clicked).setup().get();
        assertEquals("Messenger", ((TextView) pager.findViewById(R.id.photo_pager_title)).getText().toString());
        android.support.v4.view.ViewPager photos = (android.support.v4.view.ViewPager) pager.findViewById(R.id.photo_pager);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(1, photos.getCurrentItem());

        // Starting a new page hides the fullscreen button again.
        client.onPageStarted(activity.webView, "https://m.facebook.com/home.php", null);
        assertEquals(View.GONE, activity.btnFullscreen.getVisibility());
    }
}
