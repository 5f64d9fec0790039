/*
 * Hosts a WebView that starts on the friend-requests view of the site's mobile pages and routes
 * its navigation, resources and script callbacks back into the app. onViewCreated sets up
 * swipe-to-refresh, the WebView settings, the chrome client and the web client in that order, then
 * loads webViewUrl. The web client replaces the first stylesheet of each page with a themed copy
 * cached in memory and preferences, sends image links to photo screens, keeps listed hosts in the
 * view and hands other links to other activities. Loads of photo-viewer pages schedule an injected
 * script that reports photo URLs through the "adv" interface into listUrlsPhotoViewerSet, which
 * the fullscreen button and openPhoto pass to PhotoPagerActivity.
 */
package com.valbevia.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.manager.FastHelpers;
import com.valbevia.manager.WebviewListener;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.ui.BrowserActivity;
import com.valbevia.ui.OnePageActivity;
import com.valbevia.ui.PhotoPagerActivity;
import com.valbevia.ui.PhotoViewActivity;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewClient;
import com.valbevia.views.FastWebViewScroll;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FriendsFragment extends BaseFragment {

    /**
     * A javascript: URL that clicks the page's requests link if there is one and otherwise
     * navigates to the friend requests page; it is the first load and the refresh fallback when
     * the view has no URL yet.
     */
    String webViewUrl = "javascript:try{document.querySelector('#requests_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/friends/center/requests/';}";
    @BindView(R.id.webview)
    FastWebViewScroll webView;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.fullscreen_custom_content)
    FrameLayout customViewContainer;
    @BindView(R.id.btnFullscreen)
    RelativeLayout btnFullscreen;
    /**
     * Set from the messenger action view in onCreateOptionsMenu, so it stays null until the menu
     * is built; setMessagesNum checks for that.
     */
    TextView tvCountMessage;
    View coordinator;

    /**
     * URLs of photo-set viewer pages seen since the view was created, used by onLoadResource to
     * tell a first visit from a repeat.
     */
    Set<String> visitedPages;
    /**
     * Photo URLs reported by the injected script through addPhoto; replaced with an empty list
     * each time a photo-set viewer URL loads.
     */
    ArrayList<String> listUrlsPhotoViewerSet;
    /**
     * False while a follow-up photo script is still owed for the current viewer page;
     * onLoadResource sets it back to true when it schedules that script.
     */
    boolean isSetPhotoViewer4PhotoSet = true;
    boolean firstTimeVisitViewerSet;
    /**
     * Counts stylesheet URLs seen since the last page start; only the first one gets the themed
     * response.
     */
    int cssOtherFileCount = 0;

    /**
     * Set together in onShowCustomView and cleared in onHideCustomView; a non-null mCustomView
     * means a custom view is already on screen.
     */
    WebChromeClient.CustomViewCallback mCustomViewCallback;
    View mCustomView;

    public FriendsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the WebView as well, including the 777 results from the
        // photo pager.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Going back needs both history and a connection; offline or on the first page, back
        // closes the hosting activity. The fullscreen button is hidden because it opens photos
        // collected on the page being left.
        if (webView.canGoBack() && Connectivity.isConnected(mActivity)) {
            btnFullscreen.setVisibility(View.GONE);
            webView.goBack();
        } else mActivity.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        // The messenger item uses an action view, so taps land on that view rather than the menu
        // item; the listener forwards them to onOptionsItemSelected and shows the hint text on
        // long press.
        final View actionMessengerView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_messenger));
        tvCountMessage = (TextView) actionMessengerView.findViewById(R.id.message_count_tv);
        new MyMenuItemStuffListener(actionMessengerView, "Facebook Messages") {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.menu_messenger));
            }
        };
        // The checkbox mirrors the stored preference each time the menu is created.
        menu.findItem(R.id.menu_block_images).setChecked(AppPreferences.INSTANCE.isBlockImages());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_webview, container, false);
        // Fills the @BindView fields through the generated binder; they are null until this runs.
        ButterKnife.bind(this, layout);
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Child views are removed before the WebView is destroyed; it must not be used after this.
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One intent is built up front and only sent by the cases that open a page in
        // OnePageActivity with a url and a title extra.
        Intent intent = new Intent(mActivity, OnePageActivity.class);
        switch (item.getItemId()) {
            case R.id.menu_search:
                webView.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/search';}");
                break;


            case R.id.menu_messenger:
                // The messenger item closes the hosting activity instead of opening a page.
                mActivity.finish();
                break;
            case R.id.menu_block_images:
                // Stores the inverse of the current check state, so a checked item (images
                // blocked) turns blocking off; the setting is then applied and the page reloaded
                // so images follow it, and returning true keeps the superclass from seeing the
                // item.
                AppPreferences.INSTANCE.setBlockImages(!item.isChecked());
                item.setChecked(!item.isChecked());
                mActivity.supportInvalidateOptionsMenu();
                webView.getSettings().setLoadsImagesAutomatically(!AppPreferences.INSTANCE.isBlockImages());
                webView.reload();
                return true;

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
        }
        // Every other case ends in the superclass call; ids not listed here do nothing in this
        // method.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment here and resumed after it in onResume.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Resyncs the checkbox each time the menu is shown, since the preference may have changed
        // after creation.
        menu.findItem(R.id.menu_block_images).setChecked(AppPreferences.INSTANCE.isBlockImages());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated with each view, so first-visit tracking starts over with a new view.
        visitedPages = new HashSet<>();

        // Order matters: setups reads the coordinator that setupsWebView passes to its listener,
        // and both clients must be installed before the first load.
        setups();
        setupsWebView();
        setupWebChromeClient();
        setupWebViewClient();

        // When offline, the start URL is still requested and then replaced at once by the bundled
        // error page.
        webView.loadUrl(webViewUrl);

        if (!Connectivity.isConnected(mActivity)) {
            webView.loadUrl("file:///android_asset/error.html");
        }

        btnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the whole collected set from the first photo; with nothing collected, the
                // tap does nothing.
                if (listUrlsPhotoViewerSet != null && !listUrlsPhotoViewerSet.isEmpty()) {
                    Intent intent = new Intent(mActivity, PhotoPagerActivity.class);
                    intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    intent.putExtra("start_position", 0);
                    intent.putExtra("title_key", "Photos");
                    startActivityForResult(intent, 777);
                }
            }
        });

    }

    /**
     * Shows 1 to 9 as the number and anything larger as "9+", e.g. 12 shows "9+"; zero hides the
     * badge and a negative count leaves it as it was.
     */
    void setMessagesNum(int number) {
        if (number > 0 && tvCountMessage != null) {
            tvCountMessage.setVisibility(View.VISIBLE);
            tvCountMessage.setText(String.format("%s", number <= 9 ? number : "9+"));
        } else if (number == 0 && tvCountMessage != null) tvCountMessage.setVisibility(View.GONE);
    }

    void setUpJSCollectionPhotoViewer(long timeInMilisecond) {
        // Waits timeInMilisecond on the view's handler, then injects a script that itself waits
        // 400 ms, so the 2500 call runs after about 2.9 s and the 4 call after about 0.4 s.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The script passes each matched element's first image source to adv.addPhoto,
                // marks the element with lite_open_photo so later runs skip it, and makes a click
                // call adv.openPhoto with that source and the page title instead of the default
                // action.
                webView.loadUrl("javascript: " +
                        "setTimeout(function() {\n" +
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
        }, timeInMilisecond);
    }

    void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                callback.invoke(origin, isFacebookOrigin(origin), false);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                try {
                    // Acts only when a custom view is showing: it is hidden and detached before
                    // the callback is told, and cleared last so onShowCustomView will accept a new
                    // one.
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
                // The refresh spinner stops once loading passes 20 percent, not at the end of the
                // load.
                if (newProgress >= 20) swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The requested orientation is ignored; both variants share one path.
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    // Only one custom view at a time: a second request is dismissed at once
                    // through its own callback.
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


    void setupWebViewClient() {
        webView.setWebViewClient(new FastWebViewClient() {

            // Looks for the stylesheet text in the app-wide memory cache, then in preferences,
            // then downloads it from Utils.serverUrl(url); a preference hit is copied into memory
            // and a download is stored in both, so later pages skip the network.
            WebResourceResponse getUtf8EncodedCssWebResourceResponse(String url, String theme) {
                Response textResponse = null;
                try {
                    String text;
                    if (ValbeViaApp.resourcesCache.containsKey(url)) {
                        text = (String) ValbeViaApp.resourcesCache.get(url);
                    } else {
                        text = AppPreferences.INSTANCE.getThemeUrlCss(url);
                        if (!TextUtils.isEmpty(text)) {
                            ValbeViaApp.resourcesCache.put(url, text);
                        } else {
                            OkHttpClient client = new OkHttpClient();
                            Call call = client.newCall(new Request.Builder().url(Utils.serverUrl(url)).build());
                            try {
                                // A failed call is retried once through a clone, since an executed
                                // Call cannot run again; a second failure falls to the outer
                                // catch.
                                textResponse = call.execute();
                            } catch (Exception e) {
                                textResponse = call.clone().execute();
                            }
                            text = Utils.convertStreamToString(textResponse.body().byteStream());
                            ValbeViaApp.resourcesCache.put(url, text);
                            AppPreferences.INSTANCE.setThemeUrlCss(url, text);
                        }
                    }

                    // Appends the theme CSS and a rule forcing the chosen font; the font is the
                    // pref_font_style_values entry at the stored font index, e.g. index 0 uses the
                    // first entry.
                    String css = Utils.getTheme(theme) + "body, div {font-family: #font_style !important;}"
                            .replace("#font_style", getResources().getStringArray(R.array.pref_font_style_values)[AppPreferences.INSTANCE.getFontStyle()]);
                    text += "\n" + css;
                    return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(text.getBytes("UTF-8")));
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so a downloaded response is always
                    // closed.
                    if (textResponse != null) textResponse.close();
                }
                // Reached only after an exception; a null response lets the WebView load the
                // original stylesheet itself.
                return null;
            }


            WebResourceResponse getCssWebResourceResponseFromAsset(String url) {
                // Theme setting 1 maps to black.css, 2 to dark.css and any other value to
                // default_feeds.css.
                String theme = "default_feeds.css";
                if (AppPreferences.INSTANCE.getThemes() == 1) theme = "black.css";
                else if (AppPreferences.INSTANCE.getThemes() == 2) theme = "dark.css";
                return getUtf8EncodedCssWebResourceResponse(url, theme);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // A photo-set viewer URL starts a new collection: the list is reset, the flag is
                // cleared so a follow-up script is owed, and the first script runs after 2500 ms.
                if (url != null && (url.contains("photos/viewer/?photoset_token=") || url.contains("&mds=%2Fphotos%2Fviewer%2F%3Fphotoset_token"))) {

                    isSetPhotoViewer4PhotoSet = false;
                    listUrlsPhotoViewerSet = new ArrayList<>();

                    // A URL seen before counts as a revisit, which stops the favicon request from
                    // triggering the follow-up script below.
                    if (!visitedPages.contains(url)) {
                        firstTimeVisitViewerSet = true;
                        visitedPages.add(url);
                    } else {
                        firstTimeVisitViewerSet = false;
                    }

                    setUpJSCollectionPhotoViewer(2500);
                }

                // This page also owes a follow-up script but keeps the current list.
                if (url != null && url.contains("m.facebook.com/photos/snowflake/page")) {
                    isSetPhotoViewer4PhotoSet = false;
                }

                if (!isSetPhotoViewer4PhotoSet & url != null && (url.contains("m.facebook.com/favicon.ico") & !firstTimeVisitViewerSet | url.contains("https://scontent"))) {
                    isSetPhotoViewer4PhotoSet = true;
                    setUpJSCollectionPhotoViewer(4);
                }
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Share and composer pages get the showtopbar stylesheet injected after loading.
                if (url.contains("sharer")
                        | url.contains("/composer/")
                        | url.contains("throwback_share_source")) {
                    view.loadUrl(Utils.injectCss("web/showtopbar.css", mActivity));
                }
                // Both helpers run on every finished page, after any injected stylesheet.
                FastHelpers.videoView(webView);
                FastHelpers.updateMessagesService(webView);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each new page resets the stylesheet counter so its first CSS file is themed
                // again, hides the photo button from the last page and shows the spinner until
                // progress passes 20 percent.
                cssOtherFileCount = 0;
                btnFullscreen.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This request-based override is called on API 21 and later; the URL-string one
                // below covers older versions, and both use the same check.
                if (urlShouldBeHandledByWebView(request.getUrl().toString()))
                    return getCssWebResourceResponseFromAsset(request.getUrl().toString());
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (urlShouldBeHandledByWebView(url)) return getCssWebResourceResponseFromAsset(url);
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // A link whose part before the query ends in .jpg opens in PhotoViewActivity, e.g.
                // ".../a.jpg?x=1" matches; scontent jpg links also do unless they go through the
                // l.php redirect, which the WebView follows.
                if (url.split("\\?")[0].endsWith(".jpg")) {
                    Intent intent = new Intent(mActivity, PhotoViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", view.getTitle());
                    startActivity(intent);
                    return true;
                }
                if (url.contains("scontent") && url.contains("jpg")) {
                    if (url.contains("l.php?u=")) return false;
                    else {
                        Intent intent = new Intent(mActivity, PhotoViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", view.getTitle());
                        startActivity(intent);
                        return true;
                    }
                }
                // Plain substring checks: any URL merely containing one of these goes to an
                // outside ACTION_VIEW handler and is consumed even if no app handles it.
                boolean hasScheme = url.contains("market://")
                        || url.contains("mailto:")
                        || url.contains("play.google")
                        || url.contains("youtube")
                        || url.contains("tel:")
                        || url.contains("vid:");

                if (hasScheme) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        activityNotFoundException.printStackTrace();
                    }
                    return true;
                } else if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                    webView.loadUrl("https://m.facebook.com/messages?stype=lo&refid=7&_rdr");
                    return true;
                } else if ((Utils.isHostOf(Uri.parse(url).getHost(), "facebook.com") || Utils.isHostOf(Uri.parse(url).getHost(), "m.facebook.com")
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
                        || Utils.isHostOf(Uri.parse(url).getHost(), "googleusercontent.com"))) {
                    // Hosts matched by Utils.isHostOf against any listed name load in this
                    // WebView.
                    return false;
                } else if (url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/")) {
                    // Desktop links are rewritten to the mobile host and loaded here; like the
                    // branches below, this ends at return true so the original load is cancelled.
                    String urlMobile = url.replace("www.facebook.com", "m.facebook.com");
                    webView.loadUrl(urlMobile);
                } else if (AppPreferences.INSTANCE.isAllowInside() && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    // With the allow-inside preference on, other web links open in
                    // BrowserActivity; otherwise the URL goes to an outside viewer, and a missing
                    // handler is only logged.
                    Intent i = new Intent(mActivity, BrowserActivity.class);
                    i.setData(Uri.parse(url));
                    view.getContext().startActivity(i);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        activityNotFoundException.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    void setups() {
        // Looked up in the activity, not this fragment's layout, and later handed to the
        // WebviewListener in setupsWebView.
        coordinator = getActivity().findViewById(R.id.coordinatorLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current page, or loads the starting script URL when nothing has
                // loaded yet.
                if (!TextUtils.isEmpty(webView.getUrl())) webView.reload();
                else webView.loadUrl(webViewUrl);
            }
        });
    }

    void setupsWebView() {
        webView.getSettings().setUserAgentString("Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+");
        // JavaScript must stay on for the injected scripts and the adv interface.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(mActivity.getFilesDir().getPath());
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
        // The app cache size is only set below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        webView.getSettings().setAppCachePath(mActivity.getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setListener(this, new WebviewListener(mActivity, coordinator, webView));
        // Exposed to page scripts as window.adv; the injected photo script calls addPhoto and
        // openPhoto on it.
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(mActivity), "adv");
    }

    private static boolean isFacebookOrigin(String origin) {
        // Only an https origin whose host is facebook.com or ends in .facebook.com passes, e.g.
        // host m.facebook.com over https passes, the same host over http fails, and a host that
        // merely starts with facebook.com fails.
        if (origin == null) return false;
        Uri originUri = Uri.parse(origin);
        String host = originUri.getHost();
        return "https".equalsIgnoreCase(originUri.getScheme()) && host != null
                && (host.equalsIgnoreCase("facebook.com") || host.toLowerCase().endsWith(".facebook.com"));
    }

    boolean urlShouldBeHandledByWebView(String url) {
        // True only for the first URL containing .css since the last page start; the counter grows
        // with every such URL, so the second stylesheet (count 2) loads normally.
        if (url != null && url.contains(".css")) if (++cssOtherFileCount == 1) return true;
        return false;
    }


    private class WebViewJavaScriptInterface {

        private Context contextJs;

        /**
         * Instantiate the interface and set the context
         */
        public WebViewJavaScriptInterface(Context context) {
            contextJs = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(contextJs, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public void getMessages(String message) {
            // Empty, "undefined" or non-numeric input all become a count of 0, which hides the
            // badge.
            if (TextUtils.isEmpty(message) || message.equals("undefined")) {
                message = "0";
            }

            int messages = 0;
            try {
                messages = Integer.parseInt(message);
            } catch (NumberFormatException e) {

            }
            final int numMessage = messages;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMessagesNum(numMessage);
                }
            });
        }

        @JavascriptInterface
        public boolean addPhoto(String url) {
            // The list is created here if no viewer page has reset it yet, and duplicates are
            // skipped so the pager shows each photo once.
            if (listUrlsPhotoViewerSet == null) {
                listUrlsPhotoViewerSet = new ArrayList<>();
            }
            if (!listUrlsPhotoViewerSet.contains(url)) listUrlsPhotoViewerSet.add(url);
            // Shows the fullscreen button on the UI thread as soon as one photo is known.
            if (!listUrlsPhotoViewerSet.isEmpty() && btnFullscreen.getVisibility() != View.VISIBLE) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnFullscreen.setVisibility(View.VISIBLE);
                    }
                });
            }
            return true;
        }

        @JavascriptInterface
        public boolean openPhoto(String url, String title) {
            // A missing title becomes "Messenger" when the WebView exists.
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = "Messenger";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(mActivity, PhotoPagerActivity.class);
            int position;
            // If the tapped photo is in the collected set, the pager opens the set at its index,
            // e.g. the third collected URL gives start_position 2; otherwise it opens a one-photo
            // list.
            if (listUrlsPhotoViewerSet != null && (position = listUrlsPhotoViewerSet.indexOf(url)) > -1) {
                intent.putExtra("photo_url", listUrlsPhotoViewerSet);
                intent.putExtra("start_position", position);
            } else {
                ArrayList<String> urlList = new ArrayList<>();
                urlList.add(url);
                intent.putExtra("photo_url", urlList);
                intent.putExtra("start_position", 0);
            }
            intent.putExtra("title_key", title);
            // Uses request code 777 like the fullscreen button, so both results reach
            // onActivityResult and the WebView.
            startActivityForResult(intent, 777);
            return true;
        }
    }

    /**
     * Registers itself as click and long-click listener on the given view when constructed;
     * subclasses supply the click, and a long press shows the hint as a toast.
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
            // The toast goes along the top, offset from the right edge to the view's center, when
            // the view's vertical middle lies within the visible frame height; otherwise it sits
            // at bottom center. E.g. a 100 px wide view at x=900 on a 1080 px screen gives a right
            // offset of 1080-900-50=130.
            if (midy < displayFrame.height()) {
                // Show along the top; follow action buttons
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT,
                        screenWidth - screenPos[0] - width / 2, height);
            } else {
                // Show along the bottom center
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                        0, height);
            }
            cheatSheet.show();
            return true;
        }

    }

}
