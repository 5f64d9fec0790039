/*
 * Shows a mobile social site in one WebView under a four-tab strip whose tabs only mark positions:
 * selecting one retitles the toolbar and clicks the matching site control through injected
 * JavaScript. A custom WebViewClient swaps each page's first stylesheet request for a cached,
 * themed copy and sends photo, external and off-site links to other activities, while resource
 * loads drive the collection of photo-set images. Page scripts call back through the adv bridge,
 * whose counts reach the badges either directly on the UI thread or as EventBus events, which
 * arrive only between onResume and onPause.
 */
package com.valbevia.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.manager.FastHelpers;
import com.valbevia.manager.WebviewListener;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.ui.fragment.EmptyFragment;
import com.valbevia.utils.Cleaner;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.ToastAdListener;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewClient;
import com.valbevia.views.FastWebViewScroll;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SlidingFeedsActivity extends AppCompatActivity implements FastWebViewScroll.OnScrollChangedCallback {
    static final int REQUEST_STORAGE = 1;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.webview)
    FastWebViewScroll webView;
    FragmentAdapter fragmentAdapter;

    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Same object as this, set in onCreate. Anonymous classes and the bridge use it as their
     * Context and for runOnUiThread.
     */
    Activity context;
    @BindView(R.id.coordinatorLayout)
    View coordinatorLayout;

    @BindView(R.id.fullscreen_custom_content)
    FrameLayout customViewContainer;
    @BindView(R.id.btnFullscreen)
    RelativeLayout btnFullscreen;

    /**
     * Callback and view of the page's current full-screen element. mCustomView is null whenever
     * nothing is shown, and onShowCustomView relies on that to refuse a second element.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    View mCustomView;

    @BindView(R.id.fab)
    FloatingActionMenu mFab;

    InterstitialAd mInterstitial;
    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.tabs)
    SmartTabLayout viewPagerTab;
    /**
     * Start page; onCreate assigns the same value again just before loading it.
     */
    String webViewUrl = "https://m.facebook.com/";
    /**
     * Latest vertical scroll offset reported by onScroll. onBackPressed uses it to choose between
     * scrolling to the top and leaving.
     */
    int topScroll;
    /**
     * Selected tab position, 0 to 3. It is read from the "index" extra and updated by
     * setToolbarTitle, and it decides whether pull-to-refresh reloads the page.
     */
    int index = 0;
    /**
     * Shared by the three FAB menu items wired in setups. Each item either scrolls to the top or
     * loads a feed ordering, and then the menu collapses with animation.
     */
    final View.OnClickListener mFABClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.jumpTop:
                    webView.loadUrl("javascript:scroll(0,0)");//Jump to Top of Page
                    break;
                case R.id.topStories:
                    webView.loadUrl("https://m.facebook.com/home.php?sk=h_nor&refid=8");
                    break;
                case R.id.recentStories:
                    webView.loadUrl("https://m.facebook.com/home.php?sk=h_chr&refid=8");
                    break;
            }

            mFab.close(true);
        }
    };
    /**
     * Badge inside the messenger menu action view. It stays null until onCreateOptionsMenu runs,
     * so setMessagesNum checks it.
     */
    TextView tvCountMessage;
    /**
     * Badge text views keyed by tab position, filled by the tab provider in viewpager. The event
     * subscribers update position 0 for feeds, 1 for friends and 2 for notifications.
     */
    HashMap<Integer, TextView> markView = new HashMap<>();
    /**
     * True when the current photo-set viewer URL had not been seen before in this activity. While
     * it is true, a favicon load does not trigger collection.
     */
    boolean firstTimeVisitViewerSet;
    /**
     * URLs of photo-set viewer pages seen since onCreate, used to tell a first visit from a
     * revisit.
     */
    Set<String> visitedPages;
    /**
     * False while a photo collection run is pending. onLoadResource sets it false on photo viewer
     * pages and back to true when it fires the short-delay run.
     */
    boolean isSetPhotoViewer4PhotoSet = true;
    /**
     * Image URLs gathered by the bridge's addPhoto, without duplicates. The list is recreated
     * empty on each photo-set viewer load and handed to PhotoPagerActivity.
     */
    ArrayList<String> listUrlsPhotoViewerSet;
    /**
     * Counts stylesheet requests since the last page start. Only the request that brings it to 1
     * is answered with the themed CSS.
     */
    int cssOtherFileCount = 0;

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after super.finish so that it replaces the default
        // transition.
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    void initAds() {
        initInterstitialAd();

        // The counter is kept in preferences, so it counts activity creations across launches. An
        // ad is requested when the value is a positive multiple of five, e.g. 5, 10 or 15, and
        // only while ads are switched on.
        AppPreferences.INSTANCE.increaseValues(".values.sliding");
        int currents = AppPreferences.INSTANCE.getValues(".values.sliding");

        if (currents > 0 && (currents % 5 == 0) && ValbeViaApp.isShowAds) {
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            mInterstitial.loadAd(interstitialRequest);
        }
    }

    void initInterstitialAd() {
        // The listener shows the interstitial as soon as it loads, so the request made in initAds
        // is what actually displays it.
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitial.setAdListener(new ToastAdListener(this) {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitial.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results, including the 777 requests from the photo pager, are passed to the WebView's
        // own handler.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Going back inside the WebView needs both history and a connection. When offline, back
        // falls through to the scroll check.
        if (webView.canGoBack() && Connectivity.isConnected(this)) {
            mFab.close(true);
            btnFullscreen.setVisibility(View.GONE);
            webView.goBack();
        } else {
            // If the page is scrolled past 100 pixels, back scrolls to the top and reloads 200 ms
            // later instead of leaving. The activity closes only when the page is near the top.
            if (topScroll > 100) {
                webView.loadUrl("javascript:scroll(0,0)");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                }, 200);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView so that the
        // inflated views use it.
        setThemes();

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
        setContentView(R.layout.activity_sliding_feeds);
        // Binding must come before any use of the annotated fields below, such as toolbar and mFab
        // in setToolbarTitle.
        ButterKnife.bind(this);
        this.context = this;
        this.visitedPages = new HashSet<String>();

        if (getIntent() != null) {
            index = getIntent().getIntExtra("index", 0);
        }

        TrackerScreen.open(this, "SlidingFeedsActivity");

        setSupportActionBar(toolbar);
        // Needs the support action bar set just above, since it calls getSupportActionBar.
        setToolbarTitle(index);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(R.drawable.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // WebView settings and the adv bridge are configured before the first load.
        setupsWebView();
        webViewUrl = "https://m.facebook.com/";
        webView.loadUrl(webViewUrl);
        setWebViewClient();
        setWebChromeClient();
        setups();
        viewpager();

        // When offline, the bundled error page replaces the load started above.
        if (!Connectivity.isConnected(this)) {
            webView.loadUrl("file:///android_asset/error.html");
        }

        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item_messager = menu.findItem(R.id.menu_messenger);
        // The messenger item uses a custom action view, so its badge is found inside that view and
        // taps must be forwarded by hand.
        View view = MenuItemCompat.getActionView(item_messager);
        tvCountMessage = (TextView) view.findViewById(R.id.message_count_tv);
        // The listener registers itself on the view in its constructor, so the instance needs no
        // reference. A tap forwards to onOptionsItemSelected, and a long press shows the hint.
        new MyMenuItemStuffListener(view, "Facebook Messages") {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.menu_messenger));
            }
        };

        MenuItem item_block_image = menu.findItem(R.id.menu_block_images);
        // The check mark reflects the stored block-images flag each time the menu is built.
        item_block_image.setChecked(AppPreferences.INSTANCE.isBlockImages());

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.CountFeedsEvent e) {
        // Updates the tab 0 badge. A count of 0 or less hides it, 1 to 9 shows the number, and
        // anything higher shows "9+", so 12 displays "9+". A missing badge view is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = markView.get(0);
                if (textView != null) {
                    if (e.count <= 0) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(String.format("%s", (e.count <= 9 ? e.count : "9+")));
                    }
                }
            }
        });
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.CountFriendsEvent e) {
        // Same badge rule as the feed handler, applied to the tab 1 badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = markView.get(1);
                if (textView != null) {
                    if (e.count <= 0) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(String.format("%s", (e.count <= 9 ? e.count : "9+")));
                    }
                }
            }
        });
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.CountMessageNotificationsEvent e) {
        // Forwards to setMessagesNum, which updates the toolbar messenger badge rather than a tab
        // badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessagesNum(e.count);
            }
        });
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.CountNotificationsEvent e) {
        // Same badge rule, applied to the tab 2 badge.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textView = markView.get(2);
                if (textView != null) {
                    if (e.count <= 0) {
                        textView.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(String.format("%s", (e.count <= 9 ? e.count : "9+")));
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the branches that open a single page in OnePageActivity fill this intent and start
        // it.
        Intent intent = new Intent(context, OnePageActivity.class);

        switch (item.getItemId()) {
            case R.id.menu_search:
                // Clicks the page's search control, falling back to the search URL when the
                // element is missing or the click throws.
                webView.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/search';}");
                break;
            case R.id.menu_messenger:
                // The messenger item, including taps forwarded from its action view, just closes
                // this activity.
                finish();
                break;
            case R.id.menu_groups:
                intent.putExtra("url", "https://m.facebook.com/groups/?category=membership");
                intent.putExtra("title", getString(R.string.menu_groups));
                startActivity(intent);
                break;
            case R.id.menu_pages:
                intent.putExtra("url", "https://m.facebook.com/pages/launchpoint/?from=pages_nav_discover&ref=bookmarks");
                intent.putExtra("title", getString(R.string.menu_pages));
                startActivity(intent);
                break;
            case R.id.menu_events:
                intent.putExtra("url", "https://m.facebook.com/events");
                intent.putExtra("title", getString(R.string.menu_event));
                startActivity(intent);
                break;
            case R.id.menu_onthisdays:
                intent.putExtra("url", "https://m.facebook.com/onthisday");
                intent.putExtra("title", getString(R.string.menu_on_this_day));
                startActivity(intent);
                break;
            case R.id.menu_saved:
                intent.putExtra("url", "https://m.facebook.com/saved");
                intent.putExtra("title", getString(R.string.menu_saved));
                startActivity(intent);
                break;
            case R.id.menu_block_images:
                // The stored value becomes the inverse of the current check mark. The WebView's
                // image loading follows the stored flag, and a reload applies it to the current
                // page.
                AppPreferences.INSTANCE.setBlockImages(!item.isChecked());

                item.setChecked(!item.isChecked());
                supportInvalidateOptionsMenu();
                webView.getSettings().setLoadsImagesAutomatically(AppPreferences.INSTANCE.isBlockImages() ? false : true);

                webView.reload();

                // Returns here so that super never sees this item.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
        // Unregistering here means count events posted while paused never reach this activity;
        // onResume registers again.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onScroll(int l, int t) {
        // Only the vertical offset t is kept.
        this.topScroll = t;
    }

    void setFirstJs() {
        try {
            // Script text stored in preferences is injected 200 ms later. This runs from
            // onLoadResource, so every loaded resource schedules another injection.
            final String input = AppPreferences.INSTANCE.getJavascript1();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrlJs(input);
                }
            }, 200);
        } catch (Exception e) {
        }
    }

    void setMessagesNum(int num) {
        // Counts above 9 display "9+" and 0 hides the badge. A negative count matches neither
        // branch and leaves the badge as it is.
        if (num > 0 && tvCountMessage != null) {
            tvCountMessage.setVisibility(View.VISIBLE);
            tvCountMessage.setText(String.format("%s", (num <= 9 ? num : "9+")));
        } else if (num == 0 && tvCountMessage != null) {
            tvCountMessage.setVisibility(View.GONE);
        }
    }

    void setSecondJs() {
        try {
            // Second stored script, injected 700 ms after the call, later than the first.
            final String input = AppPreferences.INSTANCE.getJavascript2();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrlJs(input);
                }
            }, 700);
        } catch (Exception e) {
        }
    }

    void setThemes() {
        // Theme codes 0 and 3 share the default style. Any code outside 0 to 3 leaves the
        // activity's existing theme in place.
        if (AppPreferences.INSTANCE.getThemes() == 0 || AppPreferences.INSTANCE.getThemes() == 3) {
            setTheme(R.style.DefaultTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 1) {
            setTheme(R.style.BlackTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 2) {
            setTheme(R.style.DraculaTheme);
        }
    }

    void setToolbarTitle(int index) {
        this.index = index;
        // The FAB is hidden first, and only tab 0 can show it again, depending on the stored
        // preference. Positions outside 0 to 3 keep the previous title.
        mFab.setVisibility(View.GONE);
        switch (index) {
            case 0:
                getSupportActionBar().setTitle(R.string.menu_news_feed);
                mFab.setVisibility(AppPreferences.INSTANCE.isShowFab() ? View.VISIBLE : View.GONE);
                // Opening the feed or notifications tab posts a zero count. When this activity is
                // registered, the matching subscriber turns that into a hidden badge.
                EventBus.getDefault().post(new UiEvent.CountFeedsEvent(0));
                break;
            case 1:
                getSupportActionBar().setTitle(R.string.menu_friends);
                break;
            case 2:
                getSupportActionBar().setTitle(R.string.menu_notifications);
                EventBus.getDefault().post(new UiEvent.CountNotificationsEvent(0));
                break;
            case 3:
                getSupportActionBar().setTitle(R.string.menu_preferences);
                break;
        }
    }

    /**
     * After the given delay, injects a script that waits another 400 ms and reads the page's title
     * element. For each photo tile not yet marked with lite_open_photo, it sends the tile's first
     * image source to adv.addPhoto, marks the tile, and routes its click to adv.openPhoto. The
     * marker keeps repeated runs from adding the same tile twice.
     */
    void setUpJSCollectionPhotoViewer(long delayMillis) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrlJs("javascript: setTimeout(function() {\n    var t = document.querySelectorAll('div._i81');\n  \tvar title_tag = document.querySelector('div._26p9');\n  \tvar title;\n  \tif (title_tag) {\n                title = title_tag.textContent;\n    }else {title = \"\"}\n  \tconsole.log(title);\n    for (var i = 0; i < t.length; i++) {\n        var img_tags = t[i].getElementsByTagName('img');\n        if (img_tags.length > 0 && !t[i].hasAttribute(\"lite_open_photo\")) {\n            var img_tag = img_tags[0];\n            adv.addPhoto(img_tag.getAttribute('src'));\n             t[i].setAttribute(\"lite_open_photo\", \"yes\");\n            \n            \n            (function(img_tag) {\n                t[i].addEventListener('click', function(event) {\n                    event.preventDefault();\n                    console.log(title);\n                    adv.openPhoto(img_tag.getAttribute('src'), title);\n                });\n            })(img_tag);\n        }\n    }\n}, 400);");
            }
        }, delayMillis);
    }

    void setWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Geolocation is granted only when Utils.isHostOf matches the origin host to
                // facebook.com. The false third argument keeps the decision from being remembered.
                callback.invoke(origin, isFacebookOrigin(origin), false);
            }

            public void onHideCustomView() {
                super.onHideCustomView();
                try {
                    // Acts only while a full-screen view is showing. Clearing mCustomView lets the
                    // next onShowCustomView accept a new one.
                    if (mCustomView != null) {
                        mCustomView.setVisibility(View.GONE);
                        customViewContainer.setVisibility(View.GONE);
                        customViewContainer.removeView(mCustomView);
                        mCustomViewCallback.onCustomViewHidden();
                        mCustomView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The refresh spinner stops once loading reaches 40 percent rather than at
                // completion.
                if (newProgress >= 40) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The requested orientation is ignored, so both overloads share one path.
                onShowCustomView(view, callback);
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    // A second full-screen request while one is shown is refused by telling its
                    // callback that the view is already hidden.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                    } else {
                        mCustomView = view;
                        customViewContainer.setVisibility(View.VISIBLE);
                        customViewContainer.addView(view);
                        mCustomViewCallback = callback;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressWarnings({"NullableProblems", "deprecation"})
    void setWebViewClient() {
        webView.setWebViewClient(new FastWebViewClient() {

            // Theme code 1 picks black.css, 2 picks dark.css, and every other code picks
            // default_feeds.css. The name is passed on as the base for Utils.getTheme.
            WebResourceResponse getCssWebResourceResponseFromAsset(String url) {
                String baseCss;

                if (AppPreferences.INSTANCE.getThemes() == 1) {
                    baseCss = "black.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 2) {
                    baseCss = "dark.css";
                } else {
                    baseCss = "default_feeds.css";
                }

                return getUtf8EncodedCssWebResourceResponse(url, baseCss);
            }

            // The site's CSS comes from the in-memory resourcesCache, then from the copy saved in
            // preferences, then from a network fetch through Utils.serverUrl whose result is saved
            // to both. The theme CSS, header-hiding rules and a font rule are appended after it.
            // Any exception returns null, which lets the WebView load the request itself.
            WebResourceResponse getUtf8EncodedCssWebResourceResponse(String url, String baseCss) {
                Response response = null;
                String cssStr;
                try {
                    if (ValbeViaApp.resourcesCache.containsKey(url)) {
                        cssStr = (String) ValbeViaApp.resourcesCache.get(url);
                    } else {
                        cssStr = AppPreferences.INSTANCE.getThemeUrlCss(url);

                        if (!TextUtils.isEmpty(cssStr)) {
                            ValbeViaApp.resourcesCache.put(url, cssStr);
                        } else {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder().url(Utils.serverUrl(url)).build();
                            Call call = client.newCall(request);
                            // A failed first attempt is retried once with a cloned call; a second
                            // failure falls into the outer catch.
                            try {
                                response = call.execute();
                            } catch (Exception e2) {
                                response = call.clone().execute();
                            }
                            cssStr = Utils.convertStreamToString(response.body().byteStream());

                            ValbeViaApp.resourcesCache.put(url, cssStr);
                            AppPreferences.INSTANCE.setThemeUrlCss(url, cssStr);
                        }
                    }

                    // The replace call binds only to the last literal, the one holding
                    // #font_style. The font is chosen by the stored font style index into
                    // pref_font_style_values.
                    baseCss = Utils.getTheme(baseCss)
                            + "#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}"
                            + "body, div {font-family: #font_style !important;}"
                            .replace("#font_style", getResources().getStringArray(R.array.pref_font_style_values)[AppPreferences.INSTANCE.getFontStyle()]);

                    // Theme rules follow the site's CSS so that, at equal specificity, they win.
                    cssStr = cssStr + "\n" + baseCss;

                    WebResourceResponse webResourceResponse = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(cssStr.getBytes("UTF-8")));

                    // The response is closed once its body has been read. The finally block also
                    // closes it on the exception path.
                    if (response != null) {
                        response.close();
                        response = null;
                    }

                    return webResourceResponse;
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    if (response != null) {
                        response.close();
                        response = null;
                    }
                }

                return null;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Runs for every resource, not just pages, so the helper and both stored scripts
                // are scheduled many times per page.
                FastHelpers.videoView(view);

                setFirstJs();
                setSecondJs();

                // Entering a photo-set viewer starts a fresh image list and records whether this
                // URL is new. It then schedules collection after 2.5 seconds so the tiles have
                // time to appear.
                if (url != null && (url.contains("photos/viewer/?photoset_token=") || url.contains("&mds=%2Fphotos%2Fviewer%2F%3Fphotoset_token"))) {
                    isSetPhotoViewer4PhotoSet = false;
                    listUrlsPhotoViewerSet = new ArrayList<String>();
                    if (!visitedPages.contains(url)) {
                        firstTimeVisitViewerSet = true;
                        visitedPages.add(url);
                    } else {
                        firstTimeVisitViewerSet = false;
                    }
                    setUpJSCollectionPhotoViewer(2500);
                }

                // These pages only mark a collection as pending, without scheduling one.
                if (url != null && url.contains("m.facebook.com/photos/snowflake/page")) {
                    isSetPhotoViewer4PhotoSet = false;
                }

                // && binds tighter than ||, so a pending run fires on a favicon load once the
                // viewer URL has been visited before, or on any scontent resource. It runs almost
                // at once and clears the pending flag so later loads do not repeat it.
                if (!isSetPhotoViewer4PhotoSet && url != null && (url.contains("m.facebook.com/favicon.ico") && !firstTimeVisitViewerSet || url.contains("https://scontent"))) {
                    isSetPhotoViewer4PhotoSet = true;
                    setUpJSCollectionPhotoViewer(4);
                }
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Share and composer pages get the asset stylesheet that shows the top bar. All
                // other pages get the header-hiding rules, which the themed CSS also carries.
                if (url.contains("sharer") || url.contains("/composer/") || url.contains("throwback_share_source")) {
                    view.loadUrl(Utils.injectCss("web/showtopbar.css", context));
                } else {
                    view.loadUrl(Utils.injectCss("#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}"));
                }
                // After styling, the WebView is passed to each FastHelpers method in turn.
                FastHelpers.videoView(webView);
                FastHelpers.updateNotificationsService(webView);
                FastHelpers.updateMessagesService(webView);
                FastHelpers.updateFeedService(webView);
                FastHelpers.updateFriendsService(webView);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefreshLayout.setRefreshing(true);
                // Resetting the count makes the first stylesheet of the new page the one that is
                // intercepted.
                cssOtherFileCount = 0;
                // The photo-set button belongs to the previous page, so it stays hidden until
                // addPhoto shows it again.
                btnFullscreen.setVisibility(View.GONE);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Lollipop and later deliver requests here. Only the first stylesheet of a page is
                // answered with the themed CSS; everything else goes to the parent client.
                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {
                    return getCssWebResourceResponseFromAsset(request.getUrl().toString());
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // String-based overload for older platforms, with the same routing.
                if (urlShouldBeHandledByWebView(url)) {
                    return getCssWebResourceResponseFromAsset(url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The decoded URL drives every test below. Returning true means this method
                // handled the link; returning false lets the WebView load it.
                if (url != null) url = Cleaner.cleanAndDecodeUrl(url);
                String urlBase = url.split("\\?")[0];

                if (urlBase.endsWith(".jpg")) {
                    Intent intent = new Intent(context, PhotoViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", view.getTitle());
                    startActivity(intent);
                    return true;
                } else if (url.contains("scontent") && url.contains("jpg")) {
                    if (url.contains("l.php?u=")) {
                        return false;
                    } else {
                        Intent intent = new Intent(context, PhotoViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", view.getTitle());
                        startActivity(intent);
                        return true;
                    }
                }

                // These are substring checks, so they match anywhere in the URL. The intent starts
                // with the WebView's context, a missing handler is only logged, and true is
                // returned either way.
                boolean isExternalLink = url.contains("market://")
                        || url.contains("mailto:")
                        || url.contains("play.google")
                        || url.contains("youtube")
                        || url.contains("tel:")
                        || url.contains("vid:");

                if (isExternalLink) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else {
                    // A message list paging link is replaced with the fixed messages URL.
                    if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                        webView.loadUrl("https://m.facebook.com/messages?stype=lo&refid=7&_rdr");
                        return true;
                    } else if (url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/")) {//open on lite
                        String newUrl = url.replace("www.facebook.com", "m.facebook.com");
                        webView.loadUrl(newUrl);
                    } else if (Uri.parse(url).getHost() != null && (Utils.isHostOf(Uri.parse(url).getHost(), "facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "m.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "mobile.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "mobile.facebook.com/messages")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "m.facebook.com/messages")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "h.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "l.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "0.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "zero.facebook.com")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "fbcdn.net")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "akamaihd.net")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "fb.me")
                            || Utils.isHostOf(Uri.parse(url).getHost(), "googleusercontent.com"))) {//open link in webview
                        return false;
                    } else { //open on browser

                        // Other http and https links open in BrowserActivity when the allow-inside
                        // preference is on. Everything else goes to the system viewer, where a
                        // missing handler is only logged.
                        if (AppPreferences.INSTANCE.isAllowInside() && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            Log.e("Simple", "BrowserActivity MainActivity");
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.setData(Uri.parse(url));
                            view.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                }
            }
        });
    }

    void setupViewPager(ViewPager viewPager) {
        // Four titled fragments give the tab strip its four positions. Page changes act on the
        // WebView through the listener in viewpager, and setViewPager builds the tabs from this
        // adapter.
        fragmentAdapter = new FragmentAdapter(this, getSupportFragmentManager());
        fragmentAdapter.addFragment(new EmptyFragment(), getString(R.string.menu_news_feed));
        fragmentAdapter.addFragment(new EmptyFragment(), getString(R.string.menu_friends));
        fragmentAdapter.addFragment(new EmptyFragment(), getString(R.string.menu_notifications));
        fragmentAdapter.addFragment(new EmptyFragment(), getString(R.string.menu_preferences));
        viewPager.setAdapter(fragmentAdapter);
        viewPagerTab.setViewPager(viewPager);
    }

    void setups() {
        mFab.setVisibility(AppPreferences.INSTANCE.isShowFab() ? View.VISIBLE : View.GONE);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only the feed tab reloads on pull; on tabs 1 to 3 the spinner stops at once.
                if (index == 1 || index == 2 || index == 3) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    webView.reload();
                }
            }
        });

        btnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the collected photo set from its first image, and does nothing while the
                // list is null or empty. Request code 777 comes back through onActivityResult.
                if (listUrlsPhotoViewerSet != null && !listUrlsPhotoViewerSet.isEmpty()) {
                    Intent intent = new Intent(SlidingFeedsActivity.this, PhotoPagerActivity.class);
                    intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    intent.putExtra("start_position", 0);
                    intent.putExtra("title_key", "Photos");
                    startActivityForResult(intent, 777);
                }
            }
        });

        mFab.setVisibility(AppPreferences.INSTANCE.isShowFab() ? View.VISIBLE : View.GONE);
        // The FAB menu items are found in the activity layout and share mFABClickListener.
        findViewById(R.id.jumpTop).setOnClickListener(mFABClickListener);
        findViewById(R.id.topStories).setOnClickListener(mFABClickListener);
        findViewById(R.id.recentStories).setOnClickListener(mFABClickListener);
    }

    @SuppressWarnings("deprecation")
    void setupsWebView() {
        // JavaScript is required for the injected scripts and for the adv bridge below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+");
        // Image loading follows the block-images preference, which onOptionsItemSelected can
        // change at run time.
        webView.getSettings().setLoadsImagesAutomatically(!AppPreferences.INSTANCE.isBlockImages());

        // The scroll callback feeds topScroll. The bridge is exposed to page scripts as adv, the
        // name the injected photo script calls.
        webView.setOnScrollChangedCallback(this);
        webView.setListener(this, new WebviewListener(this, coordinatorLayout, webView, mFab));
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "adv");
        ViewUtils.setupFontSize(webView);

        webView.setOnSwipeListner(new FastWebViewScroll.onSwipeListner() {

            @Override
            public void onSwipeLeft() {
                // Horizontal swipes on the page step the pager within positions 0 to 3, so a left
                // swipe on 3 does nothing. Each step fires onPageSelected.
                if (pager.getCurrentItem() < 3) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }

            @Override
            public void onSwipeRight() {
                if (pager.getCurrentItem() >= 1) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });
    }

    /**
     * A null origin is refused; otherwise the parsed host is checked against facebook.com with
     * Utils.isHostOf.
     */
    private static boolean isFacebookOrigin(String origin) {
        return origin != null && Utils.isHostOf(Uri.parse(origin).getHost(), "facebook.com");
    }

    /**
     * Returns true only for a URL containing .css that brings cssOtherFileCount to 1. The count
     * rises only on CSS URLs, so after a page start the first stylesheet gets true (count 1) and
     * the second gets false (count 2). A null URL gets false.
     */
    boolean urlShouldBeHandledByWebView(String url) {
        if (url != null) {
            if (!(!url.contains(".css") || ++cssOtherFileCount != 1)) {

                return true;
            }
        }
        return false;
    }

    void viewpager() {
        // The provider must be set before setupViewPager attaches the pager, because the tabs are
        // created then. Each tab's badge starts hidden and is stored in markView under its
        // position.
        viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter viewPagerAdapter) {

                LayoutInflater inflater = LayoutInflater.from(container.getContext());
                final Resources res = container.getContext().getResources();

                View tabIcon = inflater.inflate(R.layout.tab_layout_icon, container, false);

                final TextView text = (TextView) tabIcon.findViewById(R.id.custom_tab_notification_mark);
                ImageView icon = (ImageView) tabIcon.findViewById(R.id.custom_tab_icon);
                text.setVisibility(View.GONE);

                markView.put(position, text);
                switch (position) {
                    case 0:
                        icon.setImageDrawable(res.getDrawable(R.drawable.ic_newsfeed_white_24dp));
                        break;
                    case 1:
                        icon.setImageDrawable(res.getDrawable(R.drawable.ic_group_white_24dp));
                        break;
                    case 2:
                        icon.setImageDrawable(res.getDrawable(R.drawable.ic_notify_white_24dp));
                        break;
                    case 3:
                        icon.setImageDrawable(res.getDrawable(R.drawable.nav_drawer));
                        break;
                    default:
                        // The adapter has exactly four pages, so any other position is an error.
                        throw new IllegalStateException("Invalid position: " + position);
                }
                return tabIcon;
            }

        });

        setupViewPager(pager);

        Log.e("ValbeVia", "Index: " + index);

        // onPageSelected retitles the toolbar and clicks the matching navigation control in the
        // page, falling back to a fixed URL when the element is missing.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.e("ValbeVia", "onPageSelected: " + position);
                setToolbarTitle(position);

                if (position == 0) {
                    webView.loadUrl("javascript:try{document.querySelector('#feed_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/home.php';}");
                } else if (position == 1) {
                    webView.loadUrl("javascript:try{document.querySelector('#requests_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/friends/center/requests/';}");
                } else if (position == 2) {
                    webView.loadUrl("javascript:try{document.querySelector('#notifications_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/notifications.php?more';}");
                } else if (position == 3) {
                    webView.loadUrl("javascript:try{document.querySelector('#bookmarks_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/settings';}");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Opens the tab from the index extra; for a nonzero index this fires onPageSelected and
        // its navigation.
        pager.setCurrentItem(index);
    }

    /**
     * Page scripts call the JavascriptInterface methods on a WebView background thread. For that
     * reason, view changes are posted with runOnUiThread and counts are sent out as events.
     */
    private class WebViewJavaScriptInterface {
        Context contextJs;

        public WebViewJavaScriptInterface(Context context) {
            this.contextJs = context;
        }

        @JavascriptInterface
        public boolean addPhoto(String url_photo) {
            // Adds each image URL once, so adding a, b, a keeps [a, b]. It shows the full-screen
            // button on the UI thread when the button is not yet visible, then returns true.
            if (listUrlsPhotoViewerSet == null)
                listUrlsPhotoViewerSet = new ArrayList<>();

            if (!listUrlsPhotoViewerSet.contains(url_photo)) {
                listUrlsPhotoViewerSet.add(url_photo);
            }

            if (!listUrlsPhotoViewerSet.isEmpty()) {
                if (btnFullscreen.getVisibility() != View.VISIBLE) {
                    context.runOnUiThread(
                            new Runnable() {

                                @Override
                                public void run() {
                                    btnFullscreen.setVisibility(View.VISIBLE);
                                }
                            }
                    );

                }
            }
            return true;
        }

        @JavascriptInterface
        public void getFeedCount(String count) {
            int num = 0;
            // Blank, "undefined" and non-numeric counts become 0, so "7" gives 7 and "abc" gives
            // 0. The event updates the tab 0 badge.
            if (!TextUtils.isEmpty(count) && !count.equals("undefined")) {
                try {
                    num = Integer.parseInt(count);
                } catch (NumberFormatException ignored) {
                }
            }

            EventBus.getDefault().post(new UiEvent.CountFeedsEvent(num));
        }

        @JavascriptInterface
        public void getMessages(String count) {
            int num = 0;
            // Same parsing, but the count goes straight to the messenger badge on the UI thread
            // instead of through EventBus.
            if (!TextUtils.isEmpty(count) && !count.equals("undefined")) {
                try {
                    num = Integer.parseInt(count);
                } catch (NumberFormatException e) {
                }
            }
            final int numMessage = num;
            context.runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            setMessagesNum(numMessage);
                        }
                    }
            );

        }

        @JavascriptInterface
        public void getNotifications(String count) {
            int num = 0;
            // Same parsing; the event updates the tab 2 badge.
            if (!TextUtils.isEmpty(count) && !count.equals("undefined")) {
                try {
                    num = Integer.parseInt(count);
                } catch (NumberFormatException ignored) {
                }
            }

            EventBus.getDefault().post(new UiEvent.CountNotificationsEvent(num));
        }

        @JavascriptInterface
        public void getFriends(String count) {
            int num = 0;
            // Same parsing; the event updates the tab 1 badge.
            if (!TextUtils.isEmpty(count) && !count.equals("undefined")) {
                try {
                    num = Integer.parseInt(count);
                } catch (NumberFormatException ignored) {
                }
            }

            EventBus.getDefault().post(new UiEvent.CountFriendsEvent(num));
        }

        @JavascriptInterface
        public void makeToast(String msg, boolean lengthLong) {
            // Uses the context captured at construction; lengthLong selects the long duration.
            Toast.makeText(contextJs, msg, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                    .show();
        }

        @JavascriptInterface
        public void onTextClicked(String data) {
            // Copies the text to the clipboard and confirms with a short toast.
            Utils.copyToClipboard(context, data);

            makeToast("Text copied", false);
        }

        @JavascriptInterface
        public void openLink(String link) {
            if (!TextUtils.isEmpty(link)) {
                String url = "https://m.facebook.com" + link;
                Intent intent = new Intent(context, OnePageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openMessageLink(String link, String thread_fbid, int group_id) {
            if (!TextUtils.isEmpty(link)) {
                // The thread id is the tid query parameter of the relative link, as parsed by
                // Utils.getQueryMap. The full URL, the group id and both ids go to ChatActivity.
                Map<String, String> mapUrl = Utils.getQueryMap(link);

                String threadId = mapUrl.get("tid");
                String url = "https://m.facebook.com" + link;

                Intent intent = new Intent(context, ChatActivity.class);

                intent.putExtra("url", url);
                intent.putExtra("groupId", group_id);
                intent.putExtra("thread_id", threadId);
                intent.putExtra("thread_fbid", thread_fbid);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public boolean openPhoto(String url_photo, String title) {
            // A blank title becomes "Messenger". If the image is in the collected list, the pager
            // gets the whole list starting at its index, so list [a, b, c] with b starts at 1.
            // Otherwise it gets a one-item list starting at 0.
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = "Messenger";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(context, PhotoPagerActivity.class);
            if (listUrlsPhotoViewerSet != null) {
                int idx = listUrlsPhotoViewerSet.indexOf(url_photo);
                if (idx > -1) {
                    intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    intent.putExtra("start_position", idx);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(url_photo);
                    intent.putExtra("photo_url", list);
                    intent.putExtra("start_position", 0);
                }
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(url_photo);
                intent.putExtra("photo_url", list);
                intent.putExtra("start_position", 0);
            }
            intent.putExtra("title_key", title);
            startActivityForResult(intent, 777);

            return true;
        }

        @JavascriptInterface
        public boolean openPhoto(String url_photo, String title, String href, String count) {
            // This four-argument form opens a single image in PhotoViewActivity with its link and
            // count, using "SimpleChat" as the title when none is given.
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = "SimpleChat";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Intent intent = new Intent(context, PhotoViewActivity.class);
            intent.putExtra("url", url_photo);
            intent.putExtra("title", title);
            intent.putExtra("count", count);
            intent.putExtra("href", href);
            startActivity(intent);

            return true;
        }

        @JavascriptInterface
        public void processVideo(String url_video, String title) {
            // Blank URLs are ignored; only the URL is passed to PlayVideoActivity.
            if (!TextUtils.isEmpty(url_video)) {
                Intent intent = new Intent(context, PlayVideoActivity.class);
                intent.putExtra("VideoUrl", url_video);
                startActivity(intent);
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so any
     * position below getCount is valid for both.
     */
    static class FragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();
        Context context;

        public FragmentAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    /**
     * Subclasses supply onClick. The constructor attaches both listeners to the view, and a long
     * press shows the hint text as a toast placed near the view.
     */
    abstract static class MyMenuItemStuffListener implements View.OnClickListener, View.OnLongClickListener {
        private String hint;
        private View view;

        MyMenuItemStuffListener(View view, String hint) {
            this.view = view;
            this.hint = hint;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        abstract public void onClick(View v);

        @Override
        public boolean onLongClick(View v) {
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);
            final Context context = view.getContext();
            final int width = view.getWidth();
            final int height = view.getHeight();
            final int midy = screenPos[1] + height / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            Toast cheatSheet = Toast.makeText(context, hint, Toast.LENGTH_SHORT);
            // When the view's vertical centre lies within the visible frame height, the toast is
            // aligned from the right, offset by the distance from the screen's right edge to the
            // view's centre. For example, a 1080-pixel screen with a 100-pixel-wide view at x 900
            // gives 130. Otherwise the toast sits at bottom centre, and both cases use the view
            // height as the y offset.
            if (midy < displayFrame.height()) {
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
                        screenWidth - screenPos[0] - width / 2, height);
            } else {
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                        0, height);
            }
            cheatSheet.show();
            return true;
        }
    }

}
