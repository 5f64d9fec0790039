/*
 * Drives OnePageActivity under Robolectric: each test opens it with a url and title Intent, then
 * works on its WebView through the shadow. It reaches the toolbar menu, the WebViewClient and
 * WebChromeClient the activity installed, and the JavaScript interface it registered under "adv".
 * A StandInServer runs for each test, and the app's resource cache is emptied first so themed CSS
 * is built fresh. The open helper destroys any earlier activity before building a new one, so the
 * fields always point at the latest screen. Assertions read the last URL loaded into the WebView
 * and the next Intent the activity started.
 */
package com.valbevia.ui;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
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

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static com.valbevia.TestSupport.assertOnlyTheSiteGetsTheLocation;
import static com.valbevia.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One page of the site in its own screen, as the feeds and messages screens open it: the start
 * url, menu, themed CSS, the config's scripts, link routing, its JS bridge, Back and full-screen video.
 */
@RunWith(RobolectricTestRunner.class)
public class OnePageActivityTest {

    /**
     * Started before and stopped after every test; the remote config test compares against its
     * remoteConfig map.
     */
    StandInServer server;
    /**
     * Null until the first open; open and tearDown both check it, so at most one activity from
     * this test is alive at a time.
     */
    ActivityController<OnePageActivity> controller;
    OnePageActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start();
        // The cache is reached through the class, so it outlives a single test; clearing it keeps
        // CSS cached by one test from answering another's request.
        ValbeViaApp.resourcesCache.clear();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order, so the activity lets go of its WebView
        // before the server shuts down.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Either extra may be null. setup runs create through resume, and idling the main looper runs
     * whatever the activity posted, so the first load has happened before lastUrl is read.
     */
    OnePageActivity open(String url, String title) {
        if (controller != null) controller.pause().stop().destroy();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnePageActivity.class)
                .putExtra("url", url).putExtra("title", title);
        controller = Robolectric.buildActivity(OnePageActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return activity = controller.get();
    }

    String lastUrl() {
        // This is the shadow's record of loadUrl calls, so javascript: URLs count too, which the
        // remote config checks depend on.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void loadsOnlySitePagesUnderTheTitleWithTheBanner() {
        open("https://m.facebook.com/groups/?category=membership", "Groups");
        assertEquals("https://m.facebook.com/groups/?category=membership", lastUrl());
        assertEquals("Groups", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.adBanner.getVisibility());
        assertTrue(activity.adBanner.getChildAt(0) instanceof AdView);

        // A foreign host, a javascript: URL, a host that begins with the site's domain but belongs
        // to another, and a missing url all fall back to the site's root. The third case shows the
        // host is matched whole, not by prefix.
        for (String other : new String[]{"https://news.example/a", "javascript:alert(1)", "https://facebook.com.news.example/", null}) {
            open(other, null);
            assertEquals("https://m.facebook.com/", lastUrl());
        }

        // The flag is read when the screen is built, so it must change before the next open to
        // hide the banner.
        ValbeViaApp.isShowAds = false;
        open("https://m.facebook.com/saved", "Saved");
        assertEquals(View.GONE, activity.adBanner.getVisibility());
    }

    @Test
    public void menuOpensSectionsAndBlocksImages() {
        open("https://m.facebook.com/saved", "Saved");
        // The menu opens another OnePageActivity rather than loading in place, with the title
        // taken from the string resource.
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_onthisdays, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnePageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://m.facebook.com/onthisday", next.getStringExtra("url"));
        assertEquals(activity.getString(R.string.menu_on_this_day), next.getStringExtra("title"));

        // Blocking images updates the preference and this WebView's settings and reloads exactly
        // once. The item's checked state only shows after the looper runs, hence the idle before
        // reading it.
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_block_images, 0);
        assertTrue(AppPreferences.INSTANCE.isBlockImages());
        assertFalse(activity.webView.getSettings().getLoadsImagesAutomatically());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.toolbar.getMenu().findItem(R.id.menu_block_images).isChecked());
    }

    @Test
    public void firstStyleSheetGetsThePageCssAndTheThemeScriptsRunAndLinksAreRouted() throws Exception {
        // With this theme value the injected CSS is the materialize.css theme, as the check below
        // shows.
        AppPreferences.INSTANCE.setThemes(3);
        open("https://m.facebook.com/saved", "Saved");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The shadow WebView never calls its client, so onPageStarted is called by hand; the
        // stylesheet interception below depends on a page having started.
        client.onPageStarted(activity.webView, "https://m.facebook.com/saved", null);
        // The first stylesheet of the page is answered by the app: a comment naming host and path
        // without the scheme, then the theme CSS, then a rule pulling the header up by 46px.
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/v3/o.css");
        // The \A delimiter makes the whole stream one token, so next() returns the full body.
        String css = new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("text/css", response.getMimeType());
        assertTrue(css.startsWith("/* static.xx.fbcdn.net/rsrc.php/v3/o.css */"));
        assertTrue(Utils.getTheme("materialize.css").length() > 0 && css.contains(Utils.getTheme("materialize.css") + "#header{margin-top:-46px"));
        // A second stylesheet on the same page gets null, so the WebView fetches it as usual; only
        // the first one is replaced.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/v3/p.css"));

        // A resource load runs the remote config's scripts as javascript: URLs.
        Utils.loadRemoteConfig();
        // loadRemoteConfig works in the background, so the test polls until the stored script
        // matches the one the server serves.
        await(() -> server.remoteConfig.get("javascript_2").equals(AppPreferences.INSTANCE.getJavascript2()));
        client.onLoadResource(activity.webView, "https://m.facebook.com/saved");
        // The scripts run on the main looper with different delays: after 200 ms the first is the
        // last URL loaded, and only after another 500 ms the second one.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("javascript:document.body.classList.add('valbevia');", lastUrl());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("javascript:window.scrollTo(0,0);", lastUrl());

        // A desktop-host link is rewritten to the mobile host and loaded here, returning true. A
        // mobile-host link returns false so the WebView follows it itself. A foreign host goes to
        // BrowserActivity with the url as its data.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.facebook.com/events/1"));
        assertEquals("https://m.facebook.com/events/1", lastUrl());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://m.facebook.com/events/2"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://news.example/a"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://news.example/a", browser.getDataString());
        // A link without a host goes to the system.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "geo:0,0?q=Oslo"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onlyTheSiteGetsTheLocationAScriptIsNotThemedAndALinkNoAppOpensIsDropped() {
        open("https://m.facebook.com/saved", "Saved");
        // The shared TestSupport check runs against this screen's WebView just as it does for the
        // other web screens.
        assertOnlyTheSiteGetsTheLocation(activity.webView);

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, "https://m.facebook.com/saved", null);
        // Scripts are never themed. The stylesheet after it is still intercepted, so a script
        // request does not use up the page's first-stylesheet turn.
        assertNull(client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/v3/o.js"));
        assertEquals("text/css", client.shouldInterceptRequest(activity.webView, "https://static.xx.fbcdn.net/rsrc.php/v3/o.css").getMimeType());

        // With activity checking on, starting an Intent no activity can handle throws. The true
        // result shows the activity caught that and treated the link as handled, dropping it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example"));
    }

    @Test
    public void bridgeOpensPagesChatsPhotosAndVideos() {
        open("https://m.facebook.com/saved", "Saved");
        // This is the object pages reach as window.adv.
        OnePageActivity.WebViewJavaScriptInterface adv = (OnePageActivity.WebViewJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("adv");

        // A relative path is joined to the site's root and opened in a new OnePageActivity.
        adv.openLink("/groups/77");
        assertEquals("https://m.facebook.com/groups/77", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // The chat thread id comes from the tid query parameter, and the last argument passes
        // through as groupId. getIntExtra defaults to 0, so a missing extra would fail the check.
        adv.openMessageLink("/messages/read/?tid=cid.g.2001", "2001", 1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("cid.g.2001", chat.getStringExtra("thread_id"));
        assertEquals(1, chat.getIntExtra("groupId", 0));

        adv.openPhoto("https://scontent.xx.fbcdn.net/3.jpg", "", "/photo.php?fbid=3", "1");
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        // The bridge passes the app's name as the photo screen's title.
        assertEquals("ValbeVia", photo.getStringExtra("title"));

        adv.processVideo("https://video.xx.fbcdn.net/v/2.mp4", "");
        // VideoUrl is the extra PlayVideoActivity reads its address from.
        assertEquals("https://video.xx.fbcdn.net/v/2.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("VideoUrl"));
    }

    @Test
    public void fullscreenVideoHidesTheToolbarAndBackLeavesThePage() {
        open("https://m.facebook.com/saved", "Saved");
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        View video = new FrameLayout(activity);
        // The lambda can only write to an effectively final holder, so a one-element array records
        // that onCustomViewHidden was called.
        final boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, activity.customViewContainer.getVisibility());
        assertEquals(video, activity.customViewContainer.getChildAt(0));
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        // Hiding removes the video view, restores the toolbar and calls the callback saved at show
        // time, so the WebView learns that full screen has ended.
        chrome.onHideCustomView();
        assertEquals(0, activity.customViewContainer.getChildCount());
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertTrue(hidden[0]);

        // Back steps through WebView history while there is any; only with none left does it
        // finish the screen.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
