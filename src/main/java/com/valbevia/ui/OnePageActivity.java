/*
 * Shows one mobile Facebook page in a WebView, with its own toolbar, pull-to-refresh, banner and
 * interstitial ads, and fullscreen video. onCreate applies the theme, accepts an optional "url"
 * extra only when it is http(s) on a listed host, configures the WebView in setups, starts the
 * load and then installs the WebViewClient and WebChromeClient. The WebViewClient replaces the
 * first stylesheet of each page load with a cached, themed copy, reinjects stored scripts as
 * resources load, and sends image, app and off-site links to other activities or apps. Injected
 * page scripts call back through the JavaScript bridge "adv" to fill listUrlsPhotoViewerSet, which
 * the fullscreen button and openPhoto hand to the photo pager.
 */
package com.valbevia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.manager.FastHelpers;
import com.valbevia.manager.WebviewListener;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.ToastAdListener;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewClient;
import com.valbevia.views.FastWebViewScroll;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OnePageActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous listeners and the bridge can build intents without
     * qualifying the outer instance.
     */
    public OnePageActivity context;
    View coordinatorLayout;
    FastWebViewScroll webView;
    Toolbar toolbar;
    RelativeLayout btnFullscreen;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Counts stylesheet requests since the last onPageStarted; only the first one is intercepted
     * and rethemed.
     */
    int cssOtherFileCount = 0;
    /**
     * Default page, kept unless the launching intent carries an acceptable "url" extra.
     */
    String webViewUrl = "https://m.facebook.com/";
    /**
     * URLs of photoset viewer resources already seen by this activity instance, used to tell a
     * first visit from a repeat one.
     */
    Set<String> visitedPages;
    boolean firstTimeVisitViewerSet;
    /**
     * Photo src URLs sent by the page script through addPhoto; replaced by an empty list each time
     * a photoset viewer resource loads.
     */
    ArrayList<String> listUrlsPhotoViewerSet;
    /**
     * False while a second run of the photo collection script is pending; onLoadResource sets it
     * back to true once that run is scheduled.
     */
    boolean isSetPhotoViewer4PhotoSet = true;
    RelativeLayout adBanner;
    AdView mAdView;
    InterstitialAd mInterstitial;

    FrameLayout customViewContainer;
    View mCustomView;
    /**
     * Callback handed over with the fullscreen view; it must be told when the view is hidden.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    static final int REQUEST_STORAGE = 1;
    /**
     * Hosts whose pages stay inside this WebView; a URL matches on its exact host or on any
     * subdomain of one.
     */
    private static final String[] WEB_VIEW_HOSTS = {"facebook.com", "fbcdn.net", "akamaihd.net", "fb.me", "googleusercontent.com"};

    private static boolean isWebViewHost(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Lowercasing with a fixed locale keeps the comparison from changing under locales with
        // special case rules, such as Turkish dotted i.
        host = host.toLowerCase(Locale.US);
        for (String allowed : WEB_VIEW_HOSTS) {
            // The leading dot makes the suffix match only at a label boundary, so a host that
            // merely ends in the same letters is rejected.
            if (host.equals(allowed) || host.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation mirrors the entry animation set in onCreate.
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    /**
     * Counts every opening of this screen in preferences and requests an interstitial on each
     * eighth one, such as counts 8 and 16 but not 7. The banner view is always created and
     * attached, but it is only loaded and shown when ads are enabled.
     */
    void initAds() {
        // The interstitial object must exist before the conditional loadAd below.
        initInterstitialAd();

        // The increment comes before the read, so this opening already counts toward the
        // multiple-of-eight check.
        AppPreferences.INSTANCE.increaseValues(".values.onepages");
        int count = AppPreferences.INSTANCE.getValues(".values.onepages");
        if (count > 0 && (count % 8 == 0) && ValbeViaApp.isShowAds) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitial.loadAd(adRequest);
        }

        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdListener(new ToastAdListener(this));
        adBanner.addView(mAdView);

        if (ValbeViaApp.isShowAds) {
            adBanner.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            adBanner.setVisibility(View.GONE);
        }
    }

    /**
     * The listener shows the interstitial as soon as it loads, so any successful load from initAds
     * is displayed at once.
     */
    void initInterstitialAd() {
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
        mInterstitial.setAdListener(new ToastAdListener(this) {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mInterstitial.show();
            }
        });
    }

    /**
     * Must run after setContentView; every later setup step relies on these fields.
     */
    void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        webView = (FastWebViewScroll) findViewById(R.id.webview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        customViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        btnFullscreen = (RelativeLayout) findViewById(R.id.btnFullscreen);
        adBanner = (RelativeLayout) findViewById(R.id.adBanner);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the WebView subclass so that requests it started itself get their
        // answers.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Navigates back in history only while online; offline, or with no history, back closes
        // the activity.
        if (webView.canGoBack() && Connectivity.isConnected(this)) {
            // The fullscreen button belongs to the current photoset, so it is hidden before
            // leaving the page.
            btnFullscreen.setVisibility(View.GONE);
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used by the geolocation prompt; a null origin or any host other than facebook.com and its
     * subdomains gives false.
     */
    private static boolean isFacebookOrigin(String origin) {
        return origin != null && Utils.isHostOf(Uri.parse(origin).getHost(), "facebook.com");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before the layout is inflated, so it comes ahead of
        // super.onCreate and setContentView.
        setThemes();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);

        setContentView(R.layout.activity_one_pages);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        context = this;
        TrackerScreen.open(this, "OnePageActivity");
        initView();
        setSupportActionBar(toolbar);
        if (getIntent() != null) {
            String url = getIntent().getStringExtra("url");
            // An extra that is not http(s), or whose host is not listed, is ignored and the
            // default page is loaded instead.
            if (url != null && (url.startsWith("https://") || url.startsWith("http://")) && isWebViewHost(url)) {
                webViewUrl = url;
            }
            if (getIntent().getStringExtra("title") != null) {
                getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            }
        }
        // Created before the clients are installed, since onLoadResource reads it for every
        // resource.
        visitedPages = new HashSet<>();
        setups();
        webView.loadUrl(webViewUrl);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page if one exists; if nothing has been committed yet, such
                // as after a failed first load, the default page is loaded again.
                if (!TextUtils.isEmpty(webView.getUrl())) {
                    webView.reload();
                } else {
                    webView.loadUrl(webViewUrl);
                }
            }
        });
        setupWebViewClient();
        setupWebChromeClient();

        // Offline, the bundled error page replaces the load started above.
        if (!Connectivity.isConnected(this)) {
            webView.loadUrl("file:///android_asset/error.html");
        }

        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.one_page_menu, menu);
        menu.findItem(R.id.menu_block_images).setChecked(AppPreferences.INSTANCE.isBlockImages());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built for every item, but only the cases that open another instance of this screen use
        // it.
        Intent intent = new Intent(context, OnePageActivity.class);
        switch (item.getItemId()) {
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

            case R.id.menu_search:
                // Runs a script in the page that clicks its search control, falling back to
                // loading the search page if that throws.
                webView.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/search';}");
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
                // The preference and the checkmark are both set from the old checked state, then
                // the WebView setting follows the preference and a reload applies it to the page.
                AppPreferences.INSTANCE.setBlockImages(!item.isChecked());
                item.setChecked(!item.isChecked());
                supportInvalidateOptionsMenu();

                webView.getSettings().setLoadsImagesAutomatically(!AppPreferences.INSTANCE.isBlockImages());
                webView.reload();
                // Returning true here keeps the superclass from handling the item again.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-syncs the checkmark each time the menu is prepared, in case the preference changed
        // elsewhere.
        menu.findItem(R.id.menu_block_images).setChecked(AppPreferences.INSTANCE.isBlockImages());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();

    }

    /**
     * Loads the first stored script as a URL 200 ms later. onLoadResource calls this for every
     * resource, so the script runs many times per page. Errors while scheduling are swallowed.
     */
    void setFirstJs() {
        try {
            final String input = AppPreferences.INSTANCE.getJavascript1();
            webView.postDelayed(new Runnable() {
                public void run() {
                    webView.loadUrl(input);
                }
            }, 200);
        } catch (Exception e) {

        }
    }

    /**
     * Same as setFirstJs with the second stored script and a 700 ms delay, so it runs after the
     * first.
     */
    void setSecondJs() {
        try {
            final String input = AppPreferences.INSTANCE.getJavascript2();
            webView.postDelayed(new Runnable() {
                public void run() {
                    webView.loadUrl(input);
                }
            }, 700);
        } catch (Exception e) {

        }
    }

    /**
     * Theme values 0 and 3 map to the default style, 1 to black and 2 to Dracula; any other value
     * leaves the manifest theme in place.
     */
    void setThemes() {
        if (AppPreferences.INSTANCE.getThemes() == 0 || AppPreferences.INSTANCE.getThemes() == 3) {
            setTheme(R.style.DefaultTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 1) {
            setTheme(R.style.BlackTheme);
        } else if (AppPreferences.INSTANCE.getThemes() == 2) {
            setTheme(R.style.DraculaTheme);
        }
    }

    /**
     * After delay ms, injects a script that waits another 400 ms, so delay 2500 means roughly 2.9
     * s in all. The script finds the matching containers, passes the first img src of each to
     * adv.addPhoto, and marks the container with an attribute so later runs skip it. It also
     * replaces the container's click with adv.openPhoto, passing the text of the title element or
     * "".
     */
    void setUpJSCollectionPhotoViewer(long delay) {
        webView.postDelayed(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl(
                        "javascript: setTimeout(function() {\n" +
                                "    var t = document.querySelectorAll('div._i81');\n" +
                                "  \tvar title_tag = document.querySelector('div._26p9');\n" +
                                "  \tvar title;\n" +
                                "  \tif (title_tag) {\n" +
                                "                title = title_tag.textContent;\n" +
                                "    }else {title = \"\"}\n" +
                                "  \tconsole.log(title);\n" +
                                "    for (var i = 0; i < t.length; i++) {\n" +
                                "        var img_tags = t[i].getElementsByTagName('img');\n" +
                                "        if (img_tags.length > 0 && !t[i].hasAttribute(\"lite_open_photo\")) {\n" +
                                "            var img_tag = img_tags[0];\n" +
                                "            adv.addPhoto(img_tag.getAttribute('src'));\n" +
                                "             t[i].setAttribute(\"lite_open_photo\", \"yes\");\n" +
                                "            \n" +
                                "            \n" +
                                "            (function(img_tag) {\n" +
                                "                t[i].addEventListener('click', function(event) {\n" +
                                "                    event.preventDefault();\n" +
                                "                    console.log(title);\n" +
                                "                    adv.openPhoto(img_tag.getAttribute('src'), title);\n" +
                                "                });\n" +
                                "            })(img_tag);\n" +
                                "        }\n" +
                                "    }\n" +
                                "}, 400);");
            }
        }, delay);
    }

    void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Grants geolocation only to facebook.com origins, and the false argument stops
                // the grant from being remembered.
                callback.invoke(origin, isFacebookOrigin(origin), false);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                try {
                    // The null check ignores a hide with no matching show; it restores the
                    // toolbar, detaches the view and notifies the stored callback before clearing
                    // the field.
                    if (mCustomView != null) {
                        mCustomView.setVisibility(View.GONE);
                        customViewContainer.setVisibility(View.GONE);
                        toolbar.setVisibility(View.VISIBLE);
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
                // Stops the refresh spinner once 60% is reached instead of waiting for the full
                // load.
                if (newProgress >= 60) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The API 19 overload discards the requested orientation and reuses the
                // two-argument path.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    // Only one fullscreen view is kept; a second request while one is shown is
                    // declined at once through its own callback.
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                    } else {
                        mCustomView = view;
                        customViewContainer.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.GONE);
                        customViewContainer.addView(view);
                        mCustomViewCallback = callback;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    void setupWebViewClient() {
        webView.setWebViewClient(new FastWebViewClient() {
            // Picks the theme stylesheet name: 3 gives materialize, 1 black, 2 dark, and anything
            // else the default file.
            WebResourceResponse getCssWebResourceResponseFromAsset(String url) {
                String themeFile = "default_others_all.css";
                if (AppPreferences.INSTANCE.getThemes() == 3) {
                    themeFile = "materialize.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 1) {
                    themeFile = "black.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 2) {
                    themeFile = "dark.css";
                }
                return getUtf8EncodedCssWebResourceResponse(url, themeFile);
            }


            // Looks up the stylesheet in the in-memory cache first, then in preferences, and only
            // then on the network through Utils.serverUrl, saving a network result to both stores.
            // It then appends the theme CSS and the header rules and returns the text as UTF-8
            // text/css. Any exception gives null, which lets the WebView fetch the request itself.
            WebResourceResponse getUtf8EncodedCssWebResourceResponse(String url, String themeFile) {
                Response response = null;
                String cssFileContent;
                try {
                    if (ValbeViaApp.resourcesCache.containsKey(url)) {
                        cssFileContent = (String) ValbeViaApp.resourcesCache.get(url);
                    } else {
                        String storedCss = AppPreferences.INSTANCE.getThemeUrlCss(url);
                        if (!TextUtils.isEmpty(storedCss)) {
                            ValbeViaApp.resourcesCache.put(url, storedCss);
                            cssFileContent = (String) ValbeViaApp.resourcesCache.get(url);
                        } else {
                            OkHttpClient client = new OkHttpClient();

                            Request request = new Request.Builder()
                                    .url(Utils.serverUrl(url))
                                    .build();


                            // a Call can only be executed once, so the retry needs a fresh one
                            try {
                                // One retry with a new call; if that also throws, the outer catch
                                // returns null.
                                response = client.newCall(request).execute();
                            } catch (Exception e) {
                                response = client.newCall(request).execute();
                            }
                            cssFileContent = Utils.convertStreamToString(response.body().byteStream());
                            ValbeViaApp.resourcesCache.put(url, cssFileContent);
                            AppPreferences.INSTANCE.setThemeUrlCss(url, cssFileContent);
                        }
                    }

                    String theme = Utils.getTheme(themeFile);
                    String hideContainer = "" +
                            "#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}";
                    // Order is fetched CSS, newline, theme, header rules, so for equal selectors
                    // the later theme and header rules take effect.
                    String cssContent = cssFileContent + "\n" + theme + hideContainer;
                    return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(cssContent.getBytes("UTF-8")));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                return null;
            }

            // Runs for every resource, so the video hook and both stored scripts are reapplied
            // throughout each page load.
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                FastHelpers.videoView(view);
                setFirstJs();
                setSecondJs();

                // A photoset viewer URL starts a fresh photo list, records whether this URL is
                // new, schedules collection in 2.5 s and arms the second run below.
                if (url != null && (url.contains("photos/viewer/?photoset_token=") || url.contains("&mds=%2Fphotos%2Fviewer%2F%3Fphotoset_token"))) {
                    isSetPhotoViewer4PhotoSet = false;
                    listUrlsPhotoViewerSet = new ArrayList<>();
                    if (!visitedPages.contains(url)) {
                        firstTimeVisitViewerSet = true;
                        visitedPages.add(url);
                    } else {
                        firstTimeVisitViewerSet = false;
                    }
                    setUpJSCollectionPhotoViewer(2500);
                }

                // The snowflake photo page only arms the second run without resetting the list.
                if (url != null && url.contains("m.facebook.com/photos/snowflake/page")) {
                    isSetPhotoViewer4PhotoSet = false;
                }

                if (!isSetPhotoViewer4PhotoSet) {
                    if (url != null && (url.contains("m.facebook.com/favicon.ico") && !firstTimeVisitViewerSet || url.contains("https://scontent"))) {
                        isSetPhotoViewer4PhotoSet = true;
                        setUpJSCollectionPhotoViewer(4);
                    }
                }
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the spinner here too, in case progress never reported 60%.
                swipeRefreshLayout.setRefreshing(false);

                // Share and composer pages get the stylesheet that shows the top bar; every other
                // page gets the header-hiding rules.
                if (url.contains("sharer") || url.contains("/composer/") || url.contains("throwback_share_source")) {
                    view.loadUrl(Utils.injectCss("web/showtopbar.css", context));
                } else {
                    view.loadUrl(Utils.injectCss("#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}"));
                }

                // After each finished page the helpers read the WebView to update the notification
                // and message services and hook up video.
                FastHelpers.updateNotificationsService(webView);
                FastHelpers.updateMessagesService(webView);
                FastHelpers.videoView(webView);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefreshLayout.setRefreshing(true);
                // Resetting the counter lets the first stylesheet of the new page be intercepted
                // again.
                cssOtherFileCount = 0;
                btnFullscreen.setVisibility(View.GONE);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The request overload is used from Lollipop on and the string overload below it;
                // both share the first-stylesheet rule.
                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {
                    return getCssWebResourceResponseFromAsset(request.getUrl().toString());
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (urlShouldBeHandledByWebView(url)) {
                    return getCssWebResourceResponseFromAsset(url);
                }
                return super.shouldInterceptRequest(view, url);
            }

            // Checks run in order: images go to the photo viewer, app and scheme links leave the
            // app, message paging and www links are rewritten, listed hosts stay in the WebView,
            // and other http(s) links open in BrowserActivity or the system viewer.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Drops the query first, so "a/b.jpg?x=1" counts as an image while "a.php?f=b.jpg"
                // does not.
                String urlBase = url.split("\\?")[0];
                if (urlBase.endsWith(".jpg")) {
                    Intent i = new Intent(context, PhotoViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", view.getTitle());
                    startActivity(i);
                    return true;
                } else if (url.contains("scontent") && url.contains("jpg")) {
                    // Redirect links through l.php with an image target are still loaded in the
                    // WebView.
                    if (url.contains("l.php?u=")) {
                        return false;
                    }
                    Intent i = new Intent(context, PhotoViewActivity.class);
                    i.putExtra("url", url);
                    i.putExtra("title", view.getTitle());
                    startActivity(i);
                    return true;
                }
                // These are plain substring tests on the whole URL and run before the host check,
                // so a listed-host URL whose query contains "youtube" still leaves the app.
                boolean startByMarketMail = url.contains("market://") || url.contains("mailto:") || url.contains("play.google") ||
                        url.contains("youtube") || url.contains("tel:") || url.contains("vid:");
                if (startByMarketMail) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returns true even when no app handled the intent, so the WebView never tries
                    // to load these schemes.
                    return true;
                }

                if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                    webView.loadUrl("https://m.facebook.com/messages?stype=lo&refid=7&_rdr");
                    return true;
                }

                if (url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/")) {
                    String newUrl = url.replace("www.facebook.com", "m.facebook.com");
                    webView.loadUrl(newUrl);
                    return true;
                }
                if (isWebViewHost(url)) {
                    return false;
                }

                // BrowserActivity is used only when the in-app browser preference is on and the
                // link is http(s); anything else goes to the system ACTION_VIEW handler.
                if (AppPreferences.INSTANCE.isAllowInside() && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent i = new Intent(context, BrowserActivity.class);
                    i.setData(Uri.parse(url));
                    view.getContext().startActivity(i);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Every link that reaches this point is treated as handled, so the WebView itself
                // never loads it.
                return true;
            }
        });
    }

    /**
     * Must run before the first loadUrl in onCreate: the bridge and settings configured here apply
     * from the next page load on.
     */
    void setups() {
        toolbar.setNavigationIcon(R.drawable.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the pager at the first collected photo; with no photos the click does
                // nothing.
                if (listUrlsPhotoViewerSet != null && !listUrlsPhotoViewerSet.isEmpty()) {
                    Intent intent = new Intent(context, PhotoPagerActivity.class);
                    intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    intent.putExtra("start_position", 0);
                    intent.putExtra("title_key", "Photos");
                    startActivityForResult(intent, 777);
                }
            }
        });
        // Every request from this WebView uses this fixed mobile user-agent string.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
        ViewUtils.setupFontSize(webView);
        webView.getSettings().setLoadsImagesAutomatically(!AppPreferences.INSTANCE.isBlockImages());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // The app cache size limit is applied only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        }
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setListener(this, new WebviewListener(this, coordinatorLayout, webView));
        // The bridge name "adv" must match the object the injected scripts call.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "adv");
    }

    /**
     * Counts every URL containing ".css" and returns true only for the first one since the last
     * page start, and true means intercept. Example: a page with three stylesheets gives true,
     * false, false.
     */
    boolean urlShouldBeHandledByWebView(String url) {
        if (url != null && url.contains(".css")) {
            cssOtherFileCount++;
            if (cssOtherFileCount == 1)
                return true;
        }
        return false;
    }

    /**
     * Bridge methods are called from page scripts on a WebView background thread, so any view
     * change has to be posted to the main thread.
     */
    public class WebViewJavaScriptInterface {

        private Context contextJs;

        public WebViewJavaScriptInterface(Context context) {
            this.contextJs = context;
        }

        @JavascriptInterface
        public boolean addPhoto(String src) {
            if (listUrlsPhotoViewerSet == null) {
                listUrlsPhotoViewerSet = new ArrayList<>();
            }
            if (!listUrlsPhotoViewerSet.contains(src)) {
                listUrlsPhotoViewerSet.add(src);
            }
            // The button's visibility is read on the bridge thread but is only changed inside
            // runOnUiThread.
            if (!listUrlsPhotoViewerSet.isEmpty() && btnFullscreen.getVisibility() != View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnFullscreen.setVisibility(View.VISIBLE);
                    }
                });
            }
            return true;
        }

        @JavascriptInterface
        public void makeToast(String text, boolean lengthLong) {
            Toast.makeText(contextJs, text, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onTextClicked(String text) {
            Log.e("Simple", "onTextClicked: " + text);
        }

        @JavascriptInterface
        public void openLink(String linkUrl) {
            Log.e("Simple", "open Link: " + linkUrl);
            if (!TextUtils.isEmpty(linkUrl)) {
                String url = "https://m.facebook.com" + linkUrl;
                Intent intent = new Intent(context, OnePageActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openMessageLink(String href, String threadFbid, int groupId) {
            Log.e("Simple", "openMessageLink: " + href + " - " + threadFbid + " - " + groupId);
            if (!TextUtils.isEmpty(href)) {
                String tid = Utils.getQueryMap(href).get("tid");
                String url = "https://m.facebook.com" + href;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("groupId", groupId);
                intent.putExtra("thread_id", tid);
                intent.putExtra("thread_fbid", threadFbid);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public boolean openPhoto(String url, String title) {
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = (String) getTitle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(OnePageActivity.this, PhotoPagerActivity.class);
            if (listUrlsPhotoViewerSet != null) {
                int index = listUrlsPhotoViewerSet.indexOf(url);
                if (index > -1) {
                    intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    intent.putExtra("start_position", index);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(url);
                    intent.putExtra("photo_url", list);
                    intent.putExtra("start_position", 0);
                }
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(url);
                intent.putExtra("photo_url", list);
                intent.putExtra("start_position", 0);
            }

            intent.putExtra("title_key", title);
            startActivityForResult(intent, 777);
            return true;
        }

        @JavascriptInterface
        public boolean openPhoto(String url, String title, String href, String count) {
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = "ValbeVia";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent i = new Intent(OnePageActivity.this, PhotoViewActivity.class);
            i.putExtra("url", url);
            i.putExtra("title", title);
            i.putExtra("count", count);
            i.putExtra("href", href);
            startActivity(i);
            return true;
        }

        @JavascriptInterface
        public void processVideo(String video_link, String title) {
            if (!TextUtils.isEmpty(video_link)) {
                Intent intent = new Intent(OnePageActivity.this, PlayVideoActivity.class);
                intent.putExtra("VideoUrl", video_link);
                startActivity(intent);
            }
        }
    }

}
