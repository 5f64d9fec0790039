/*
 * Shows one message thread of the mobile Facebook site in a WebView and adds a native composer,
 * attachment flows, theming and thread actions around it. Intent extras choose the page and the
 * thread ids. The WebViewClient restyles each page by swapping its first stylesheet for a cached
 * copy with theme rules appended, and sends each link to the WebView, to another activity or to an
 * outside app. Page scripts call back through a bridge registered as "adv", which reports when the
 * thread has loaded, hands over the fbDtsg value and the status text, and opens links. Attachments
 * pass runtime permission checks keyed by request codes 0 to 8, come back through onActivityResult
 * or EventBus events, and end in SendMessagesHelper uploads.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.ValbeViaApp;
import com.valbevia.Constants;
import com.valbevia.R;
import com.valbevia.event.ObserverEvent;
import com.valbevia.event.UiEvent;
import com.valbevia.manager.WebviewListener;
import com.valbevia.messenger.SendMessagesHelper;
import com.valbevia.messenger.ThreadHelper;
import com.valbevia.model.GraphMessageResponse;
import com.valbevia.model.MediaVenueFoursquare;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.ui.fragment.ColorPickerFragment;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.FileUtils;
import com.valbevia.utils.LocaleController;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewClient;
import com.valbevia.views.FastWebViewScroll;
import com.valbevia.views.components.ChatAttachAlert;
import com.valbevia.views.components.SizeCoordinatorLayout;
import com.valbevia.widget.SCMessageComposer;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Also acts as the WebView's scroll callback, which drives onScroll, and as the composer's
 * listener for send and attach events.
 */
public class ChatActivity extends BaseActivity implements FastWebViewScroll.OnScrollChangedCallback, SCMessageComposer.MessageComposerListener {

    /**
     * Bridge object that page scripts reach under the name "adv" (see setups). Its annotated
     * methods run on a WebView background thread, which is why onStatusChange posts to the UI
     * thread before touching the action bar.
     */
    public class WebViewJavaScriptInterface {

        /**
         * Used only to show toasts.
         */
        private Context contextJs;

        public WebViewJavaScriptInterface(Context context) {
            this.contextJs = context;
        }

        /**
         * Lets page script show a native toast; lengthLong picks LENGTH_LONG, otherwise
         * LENGTH_SHORT.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(contextJs, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        /**
         * Called by the script from doMessengerLoaded once the page has a messageGroup element.
         * Clearing isLoadingMessage ends the poll started in onLoadResource. The following three
         * calls each inject script from the UI thread: they read fbDtsg, scroll to the newest
         * message and fetch the status line.
         */
        @JavascriptInterface
        public void onMessageThreadLoaded() {
            isLoadingMessage = false;
            doLoadFbDtsg();
            doScrollToBottomThreads();
            getStatus();
        }

        /**
         * Receives the inner HTML of the status element from getStatus. The HTML is parsed into
         * the subtitle with Html.fromHtml, and the subtitle is then set again to Utils.upperFirst
         * of that parsed value.
         */
        @JavascriptInterface
        public void onStatusChange(final String status) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.getSupportActionBar().setSubtitle(Html.fromHtml(status));
                    context.getSupportActionBar().setSubtitle(Utils.upperFirst(context.getSupportActionBar().getSubtitle()));
                }
            });
        }

        @JavascriptInterface
        public void openLink(final String url) {
            Log.e("Simple", "open Link: " + url);
            if (!TextUtils.isEmpty(url)) {
                String path = "https://m.facebook.com" + url;
                Intent intent = new Intent(context, OnePageActivity.class);
                intent.putExtra("url", path);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void onTextClicked(String text) {
            Log.e("Simple", "onTextClicked: " + text);
        }


        /**
         * Stores the value read by doLoadFbDtsg in AppSession.CURRENT. An empty result keeps the
         * value stored before.
         */
        @JavascriptInterface
        public void fbDtsg(String fbDtsg) {
            Log.e("ValbeVia", "Chat fbDtsg: " + fbDtsg);
            if (!TextUtils.isEmpty(fbDtsg)) {
                AppSession.CURRENT.setFbDtsg(fbDtsg);
            }
        }

        /**
         * Opens another thread in a new ChatActivity. The relative url gets the m.facebook.com
         * prefix, the thread_id extra comes from the "tid" query parameter of the relative url,
         * and groupId becomes threadType in the new instance.
         */
        @JavascriptInterface
        public void openMessageLink(String url, String thread_fbid, int groupId) {
            Log.e("Simple", "openMessageLink: " + url + " - " + thread_fbid + " - " + groupId);
            if (!TextUtils.isEmpty(url)) {
                String path = "https://m.facebook.com" + url;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("url", path);
                intent.putExtra("groupId", groupId);
                intent.putExtra("thread_id", Utils.getQueryMap(url).get("tid"));
                intent.putExtra("thread_fbid", thread_fbid);
                startActivity(intent);
            }
        }

        /**
         * Opens the photo in PhotoViewActivity with this thread's name attached. The url is passed
         * as given, with no prefix and no empty check.
         */
        @JavascriptInterface
        public void openMessagePhoto(String url) {
            Log.e("MeetChat", "openAttachments: " + url);
            Intent intent = new Intent(context, PhotoViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("thread_name", thread_name);
            startActivity(intent);
        }
    }


    /**
     * Set to false in onPause and back to true in onResume.
     */
    boolean resumed = true;

    /**
     * Native composer under the WebView; this activity receives its send and attach callbacks.
     */
    SCMessageComposer scMessageComposer;

    Toolbar toolbar;
    /**
     * Same object as this, assigned in onCreate so that anonymous classes and the bridge can reach
     * the activity.
     */
    ChatActivity context;
    FastWebViewScroll webView;
    String mTitle;
    /**
     * Default page, used when the intent has no url or its url fails isFacebookUrl.
     */
    String webViewUrl = "https://m.facebook.com/";
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from the "groupId" extra and left at -1 when that extra is absent. A value of 1 shows
     * the leave-group menu item, and every upload or send passes whether this value equals -1.
     */
    int threadType = -1;
    String thread_id;
    String thread_name;
    String thread_fbid;
    /**
     * Bubble color as six hex digits without a leading '#', for example "0083FF". Set by
     * loadThreadHistory or the color picker and written into the theme CSS.
     */
    String thread_colors;

    FrameLayout frameLayout;
    LinearLayout parentPanel;
    SizeCoordinatorLayout coordinatorLayout;

    /**
     * Counts .css requests since the last onPageStarted; urlShouldBeHandledByWebView replaces only
     * the request that raises it to 1.
     */
    int cssOtherFileCount = 0;

    /**
     * True while the thread-loaded poll from onLoadResource should keep running. Cleared by the
     * bridge callback or by onPageFinished.
     */
    boolean isLoadingMessage = false;
    boolean isKeyboardShowing = false;
    /**
     * Time in milliseconds when a thread page resource last began loading. onScroll waits until
     * 2000 ms after it before loading older messages.
     */
    long lastTimeReadChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setThemes();
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
        setContentView(R.layout.activity_chat);
        // Pairs with the unregister in onDestroy. The @Subscribe handlers below receive
        // attachment, color and progress events only while the activity is registered.
        EventBus.getDefault().register(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        context = this;
        TrackerScreen.open(this, "ChatActivity");
        initView();
        setSupportActionBar(toolbar);

        // Reads the intent extras "url", "groupId", "thread_id", "thread_name" and "thread_fbid".
        // The url is accepted only when isFacebookUrl passes.
        if (this.getIntent() != null) {
            String intentUrl = this.getIntent().getStringExtra("url");
            if (isFacebookUrl(intentUrl)) {
                webViewUrl = intentUrl;
            }
            threadType = this.getIntent().getIntExtra("groupId", -1);
            thread_id = this.getIntent().getStringExtra("thread_id");
            thread_name = this.getIntent().getStringExtra("thread_name");
            mTitle = thread_name;
            thread_fbid = this.getIntent().getStringExtra("thread_fbid");

            if (!TextUtils.isEmpty(thread_name)) {
                context.getSupportActionBar().setTitle(thread_name);
            }
        }

        Log.e("Asap", threadType + " - " + thread_id + " - " + thread_fbid);
        // setups has to run before the first load because it sets the user agent, turns on
        // JavaScript and registers the "adv" bridge. loadThreadHistory is asynchronous, so the
        // color it returns may arrive after the page's stylesheet has been built.
        setups();
        loadThreadHistory();
        webView.loadUrl(webViewUrl);

        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        // Pull-to-refresh works differently by API level. Above level 18 it clicks the page's "see
        // older" link through loadOlderMessage and shows the spinner for 600 ms. Older levels
        // reload the whole page.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    loadOlderMessage();
                    swipeRefreshLayout.setRefreshing(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 600);
                } else {
                    webView.reload();
                }
            }
        });
        setupWebViewClient();
        setupWebChromeClient();

        // When offline at start, the bundled error page replaces the page that was just requested.
        if (!Connectivity.isConnected(this)) {
            webView.loadUrl("file:///android_asset/error.html");
        }
    }

    void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        coordinatorLayout = (SizeCoordinatorLayout) findViewById(R.id.coordinator);
        webView = (FastWebViewScroll) findViewById(R.id.webview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        scMessageComposer = (SCMessageComposer)findViewById(R.id.sc_composer_message);
        frameLayout = (FrameLayout)findViewById(R.id.sizeNotifier);
        parentPanel = (LinearLayout)findViewById(R.id.parentPanel);
        // The wallpaper resource comes from Constants.WALLPAPERS, keyed by the stored preference
        // value.
        parentPanel.setBackgroundResource(Constants.WALLPAPERS.get(AppPreferences.INSTANCE.getWallpepers()));
    }

    void setupWebViewClient() {
        webView.setWebViewClient(new FastWebViewClient() {

            // The branches overlap, so their order matters. Image links are checked first, then
            // external schemes and store or video links, then the messages page-number redirect,
            // then the allowed host list, then the www-to-m rewrite, and finally every other url
            // leaves the WebView. Returning false lets the WebView load the url; returning true
            // means it was handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean isDownloadFile = (url.split("\\?")[0].endsWith(".jpg"));
                if (isDownloadFile) {
                    Intent intent = new Intent(context, PhotoViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", webView.getTitle());
                    startActivity(intent);
                    return true;
                }else if ((url.contains("scontent") && url.contains("jpg"))) {
                    // Links that contain both "scontent" and "jpg" also open the viewer. The
                    // exception is redirect links containing "l.php?u=", which the WebView
                    // follows.
                    if(url.contains("l.php?u=")) return false;
                    Intent intent = new Intent(context, PhotoViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", webView.getTitle());
                    startActivity(intent);
                    return true;
                } else if (url.contains("market://")
                        || url.contains("mailto:")
                        || url.contains("play.google")
                        || url.contains("youtube")
                        || url.contains("tel:")
                        || url.contains("vid:")
                        ) {
                    // If no app handles the scheme, only the exception is logged. The url still
                    // counts as handled, so nothing loads.
                    try {
                        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException exp) {
                        exp.printStackTrace();
                    }
                    return true;
                } else if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                    ChatActivity.this.webView.loadUrl("https://m.facebook.com/messages?stype=lo&refid=7&_rdr");
                    return true;
                }else if (Uri.parse(url).getHost() != null && (isFacebookHost(Uri.parse(url).getHost())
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
                        || Utils.isHostOf(Uri.parse(url).getHost(), "googleusercontent.com"))
                        ) {
                    return false;
                } else if (url.startsWith("https://www.facebook.com/")
                        || url.startsWith("http://www.facebook.com/")) {
                    String newUrl = url.replace("www.facebook.com", "m.facebook.com");
                    ChatActivity.this.webView.loadUrl(newUrl);
                    return true;
                } else {

                    // With the allow-inside preference on, http and https links open in
                    // BrowserActivity. Other schemes, or any link while the preference is off, go
                    // to whichever app handles ACTION_VIEW.
                    if (AppPreferences.INSTANCE.isAllowInside()) {
                        if (url != null && (url.startsWith("http://")
                                || url.startsWith("https://"))) {
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.setData(Uri.parse(url));
                            webView.getContext().startActivity(intent);
                            return true;
                        }
                    }

                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        webView.getContext().startActivity(myIntent);
                    } catch (ActivityNotFoundException exp) {
                        exp.printStackTrace();
                    }
                    return true;
                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Resetting the counter here lets each new page have its first stylesheet replaced
                // again.
                cssOtherFileCount = 0;
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // The stored script is scheduled on every resource load, not once per page.
                setFirstJs();

                // A resource under messages/read/ or messages/thread/ without
                // last_message_timestamp starts a poll. doMessengerLoaded runs 13 ms later and
                // then every 710 ms for as long as isLoadingMessage stays true.
                if(url != null && url.contains("/messages") && (url.startsWith("https://m.facebook.com/messages/read/") || url.startsWith("https://m.facebook.com/messages/thread/")) && (!url.contains("last_message_timestamp="))) {
                    lastTimeReadChat = Calendar.getInstance().getTimeInMillis();
                    isLoadingMessage = true;
                    final Handler handler = new Handler();
                    // poll until the message thread reports it has loaded
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doMessengerLoaded();
                            if(isLoadingMessage) {
                                handler.postDelayed(this, 710);
                            }
                        }
                    }, 13);

                    // Rebuilds the options menu so onPrepareOptionsMenu sets item visibility again
                    // for this thread.
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            @SuppressLint("ResourceAsColor")
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                swipeRefreshLayout.setRefreshing(false);

                // Stops any poll that is still running, even if the bridge never reported the
                // thread as loaded.
                isLoadingMessage = false;


                // Share and composer pages get the showtopbar.css asset. Every other page gets
                // inline rules that lift the header by 46 px and remove the border lines.
                if(url.contains("sharer") || url.contains("/composer/") || url.contains("throwback_share_source") ) {
                    webView.loadUrl(Utils.injectCss("web/showtopbar.css", context));
                } else {
                    webView.loadUrl(Utils.injectCss(
                            "#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}"));
                }


                // Applied after every finished page. The same three rules are also appended to the
                // replaced stylesheet in getUtf8EncodedCssWebResourceResponse, so they hold both
                // before and after the load.
                webView.loadUrl(Utils.injectCss("body.touch div._55wr._4g33._52we._44qk{display:none}" +
                        "body.touch div[data-sigil=marea]._5aqv > div._4g33{visibility:hidden;height:10px}" +
                        "body.touch div[data-sigil=marea]._1d2a > div._4g33{visibility:hidden;height:10px}"));
            }


            // Variant for API 21 and later. Both overloads ask urlShouldBeHandledByWebView first,
            // so only one stylesheet per page is swapped. The WebView calls them on a worker
            // thread, which is why the network fetch below may block.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {
                    return getCssWebResourceResponseFromAsset(request.getUrl().toString());
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }


            // Variant for levels below API 21, with the same behavior.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (urlShouldBeHandledByWebView(url)) {
                    return getCssWebResourceResponseFromAsset(url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            // Theme preference 1 uses black.css, 2 uses dark.css, and any other value uses
            // thread_info.css.
            WebResourceResponse getCssWebResourceResponseFromAsset(String url) {

                String cssName = "thread_info.css";
                if (AppPreferences.INSTANCE.getThemes() == 1) {
                    cssName = "black.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 2) {
                    cssName = "dark.css";
                }
                return getUtf8EncodedCssWebResourceResponse(url, cssName);
            }

            // Takes the base CSS from three sources in turn: the in-memory
            // ValbeViaApp.resourcesCache, then the copy stored in AppPreferences, then a network
            // fetch of Utils.serverUrl(url). A fetched body is saved in both caches. Any exception
            // returns null, which makes the WebView load the original request itself. The finally
            // block closes the network response if one was opened.
            WebResourceResponse getUtf8EncodedCssWebResourceResponse(String url, String cssName) {

                Response response = null;

                try {
                    String css = null;
                    if(ValbeViaApp.resourcesCache.containsKey(url)) {
                        css = (String) ValbeViaApp.resourcesCache.get(url);
                    } else {

                        css = AppPreferences.INSTANCE.getThemeUrlCss(url);
                        if(!TextUtils.isEmpty(css)) {
                            ValbeViaApp.resourcesCache.put(url, css);
                        } else {
                            OkHttpClient client = new OkHttpClient();
                            // If the first execute throws, one retry runs on a cloned call; a
                            // failed retry ends in the catch below and returns null.
                            Call call = client.newCall(new Request.Builder().url(Utils.serverUrl(url)).build());
                            try {
                                response = call.execute();
                            } catch (Exception e) {
                                response = call.clone().execute();
                            }
                            css = Utils.convertStreamToString(response.body().byteStream());
                            ValbeViaApp.resourcesCache.put(url, css);

                            AppPreferences.INSTANCE.setThemeUrlCss(url, css);
                        }
                    }

                    // The theme is appended after the base CSS, so for equal selectors its rules
                    // take effect.
                    String theme = Utils.getTheme(cssName);

                    theme += "body.touch div._55wr._4g33._52we._44qk{display:none}" +
                            "body.touch div[data-sigil=marea]._5aqv > div._4g33{visibility:hidden;height:10px}" +
                            "body.touch div[data-sigil=marea]._1d2a > div._4g33{visibility:hidden;height:10px}";

                    theme += "#header{margin-top:-46px;border:none}" +
                            "._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}" +
                            "._129-{border-top:none}";

                    // The "user_name" placeholder becomes the preference user name only when the
                    // session also has a user name. Otherwise it becomes the literal "username".
                    String username = !TextUtils.isEmpty(AppSession.CURRENT.getUserName()) ? AppPreferences.INSTANCE.getUserName(): null;
                    theme = theme.replace("user_name", (TextUtils.isEmpty(username) ? "username": username));

                    // The default bubble color is built like this: 0x0781F8 masked to 24 bits
                    // formats as "#0781F8", and substring(1) drops the '#' to give "0781F8". The
                    // field then keeps this value until loadThreadHistory or the color picker
                    // changes it.
                    if(TextUtils.isEmpty(thread_colors)) {
                        thread_colors = String.format("#%06X", (0xFFFFFF & 0x0781F8)).substring(1);
                    }

                    // "bubble_color_border" has to be replaced before "bubble_color". In the other
                    // order it would become the color followed by "_border".
                    theme = theme.replace("bubble_color_border", thread_colors);
                    theme = theme.replace("bubble_color", thread_colors);
                    // The font name is taken from pref_font_style_values at the index stored in
                    // the font-style preference.
                    theme += "body, div {font-family: #font_style !important;}"
                            .replace("#font_style", getResources().getStringArray(R.array.pref_font_style_values)[AppPreferences.INSTANCE.getFontStyle()]);
                    css += "\n" + theme;
                    // Served from memory as text/css in UTF-8, so the page never receives the
                    // original stylesheet body.
                    return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(css.getBytes("UTF-8")));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(response!=null) response.close();
                }
                return null;
            }

        });
    }

    /**
     * Matches facebook.com or any subdomain, ignoring case. "notfacebook.com" fails because the
     * suffix check needs the dot, and null gives false.
     */
    private static boolean isFacebookHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.US);
        return h.equals("facebook.com") || h.endsWith(".facebook.com");
    }

    /**
     * Needs an http or https scheme as well as a matching host. Null or empty input gives false.
     */
    private static boolean isFacebookUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && isFacebookHost(uri.getHost());
    }

    // only the first stylesheet of a page load is replaced
    boolean urlShouldBeHandledByWebView(String url) {
        // Every url containing ".css" raises the counter. If a page's stylesheets arrive as a.css
        // then b.css, the counts are 1 and 2 and only a.css is replaced. Other urls leave the
        // counter as it is.
        boolean mWebViewCanHandleRequest = false;

        if (url != null && url.contains(".css")) {
            mWebViewCanHandleRequest = true;
            cssOtherFileCount++;
        }

        return (mWebViewCanHandleRequest && cssOtherFileCount == 1);
    }

    /**
     * Back first closes the composer popup. Next it steps back through WebView history while
     * online, and only then leaves the activity.
     */
    public void onBackPressed() {
        if(scMessageComposer != null && scMessageComposer.isPopupShowing()) {
            scMessageComposer.hidePopup(true);
        }else if (webView.canGoBack() && Connectivity.isConnected(this)) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return true;
    }

    /**
     * The thread actions (leave, archive, mark unread, delete) each show a progress dialog and
     * hand the request to a helper. They then close the activity after a fixed 3000 ms without
     * waiting for a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action buttons
        switch (item.getItemId()) {
            case R.id.menu_bubble_colors:
                // The picker opens with the thread name, or the app name, as its title. The
                // current color is passed as "#RRGGBB", with "#0083FF" as the default.
                ColorPickerFragment fragment = ColorPickerFragment.newInstance(
                        TextUtils.isEmpty(thread_name) ? getString(R.string.app_name) : thread_name,
                        TextUtils.isEmpty(thread_colors) ? "#0083FF" : String.format("#%s", thread_colors));
                fragment.show(getSupportFragmentManager(), ColorPickerFragment.class.getSimpleName());
                return true;
            // makeCall(false) starts a video call; makeCall(true) starts an audio-only call.
            case R.id.video_call:

                makeCall(false);
                return false;

            case R.id.only_call:
                makeCall(true);
                return false;

            // Leaving a group needs confirmation first; the negative button only dismisses the
            // dialog.
            case R.id.leaveGroups: {
                new MaterialDialog.Builder(this)
                        .title(R.string.LeaveGroupsQuestionTitle)
                        .content(R.string.LeaveGroupsQuestion)
                        .positiveText(R.string.lbl_dialog_ok)
                        .negativeText(R.string.cancel_call)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showAlertDialog("Leaving this conversation...");
                                SendMessagesHelper.getInstance().sendMessageLeaveGroups(thread_fbid);

                                ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissAlertDialog();
                                        finish();
                                    }
                                }, 3000);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return false;
            }

            case R.id.refresh:
                webView.reload();
                return false;

            // Archive and mark-as-unread run without a confirmation dialog.
            case R.id.archivedThread:
                showAlertDialog("Archiving this conversation...");
                ThreadHelper.getInstance().archivedThread(thread_fbid);

                ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAlertDialog();
                        finish();
                    }
                }, 3000);

                return false;

            case R.id.markAsUnread:
                showAlertDialog("Loading...");
                ThreadHelper.getInstance().markAsUnread(thread_fbid);

                ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAlertDialog();
                        finish();
                    }
                }, 3000);

                return false;

            case R.id.deleteThread: {
                new MaterialDialog.Builder(this)
                        .title(R.string.DeleteThreadQuestionTitle)
                        .content(R.string.DeleteThreadQuestion)
                        .positiveText(R.string.lbl_dialog_ok)
                        .negativeText(R.string.cancel_call)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showAlertDialog("Deleting this conversation...");
                                ThreadHelper.getInstance().deleteThread(thread_fbid);

                                ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissAlertDialog();
                                        finish();
                                    }
                                }, 3000);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                return false;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // The WebView and the composer are paused, and the field loses focus, before super.onPause
        // runs.
        webView.onPause();
        resumed = false;
        if(scMessageComposer != null) {
            scMessageComposer.onPause();
            scMessageComposer.setFieldFocused(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        resumed = true;
        if(scMessageComposer != null) {
            scMessageComposer.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the WebView's child views. The unregister here matches the register in onCreate.
        super.onDestroy();

        webView.removeAllViews();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Path of the file a camera intent was asked to write to. Read and cleared in onActivityResult
     * for request codes 0 and 2.
     */
    String currentPicturePath;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // The call items depend on ValbeViaApp.isSupportVideoCall, and the leave item shows
            // only when threadType is 1. Any exception, for example from an item missing in the
            // inflated menu, skips the visibility updates that follow it.
            menu.findItem(R.id.video_call).setVisible(ValbeViaApp.isSupportVideoCall);
            menu.findItem(R.id.only_call).setVisible(ValbeViaApp.isSupportVideoCall);
            menu.findItem(R.id.leaveGroups).setVisible(threadType == 1);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 0 to 6 come from processSelectedAttach, which uses the attach index as its request
        // code. A grant runs that index again so it can check the next permission. Codes 7 and 8
        // come from makeCall: 7 retries the audio-only call and 8 the video call. Only the first
        // result is checked, and a denial does nothing.
        if(requestCode >= 0 && requestCode <= 6) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                processSelectedAttach(requestCode);
            }
        }else if(requestCode == 7 || requestCode == 8) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeCall(requestCode == 7);
                return;
            }
        }
    }

    void makeCall(boolean onlyCall) {
        // An audio-only call needs RECORD_AUDIO and MODIFY_AUDIO_SETTINGS (code 7); a video call
        // also needs CAMERA (code 8). On API 23 and later, any missing permission requests the
        // whole set; below 23 the call screen opens directly.
        String[] onlyCall_Permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        String[] video_Permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

        if (onlyCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(onlyCall_Permissions[0]) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(onlyCall_Permissions[1]) != PackageManager.PERMISSION_GRANTED)) {
            Log.e("Simple", "Permission OnlyCall_Permissions");
            requestPermissions(onlyCall_Permissions, 7);
        }else if (!onlyCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(video_Permissions[0]) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(video_Permissions[1]) != PackageManager.PERMISSION_GRANTED  || checkSelfPermission(video_Permissions[2]) != PackageManager.PERMISSION_GRANTED)) {
            Log.e("Simple", "Permission OnlyCall_Permissions");
            requestPermissions(video_Permissions, 8);
        }else {
            // VideoCallActivity receives the toolbar title, thread_fbid, groupId and the
            // audio-only flag.
            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.putExtra(VideoCallActivity.TITLE_KEY, getTitle());
            intent.putExtra("thread_fbid", thread_fbid);
            intent.putExtra("groupId", threadType);
            intent.putExtra(VideoCallActivity.ONLY_CALL, onlyCall);
            startActivity(intent);
        }
    }

    /**
     * The index selects the attachment kind: 0 photo capture, 1 album picker, 2 video capture, 3
     * audio picker, 4 document picker, 5 contact picker, 6 location. On API 23 and later each kind
     * checks its permissions one at a time and requests a missing one with the index as request
     * code. onRequestPermissionsResult calls back here after a grant, so index 0 can show two
     * prompts (camera, then storage) before the camera opens.
     */
    void processSelectedAttach(int index) {
        Log.e("Simple", "processSelectedAttach: " + index);
        if (index == 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.e("Simple", "Permission Camera");
                requestPermissions(new String[]{Manifest.permission.CAMERA}, index);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, index);
            } else {
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // When a target file can be created, API 24 and later pass it through the
                    // FileProvider authority with read and write grants, because plain file uris
                    // can't be handed to another app there. Older levels pass a file uri.
                    File image = FileUtils.generatePicturePath();
                    if (image != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.valbevia.provider", image));
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        } else {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                        }
                        currentPicturePath = image.getAbsolutePath();
                    }
                    // The result returns as request code 0 in onActivityResult.
                    startActivityForResult(takePictureIntent, 0);
                } catch (Exception e) {
                    Log.e("Simple", e.getMessage());
                }
            }
        }else if (index == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, index);
            } else {
                startActivity(new Intent(this, PhotoAlbumPickerActivity.class));
            }
        }else if (index == 2) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, index);
            }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, index);
            } else {
                try {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    File video = FileUtils.generateVideoPath();
                    // Uses the same provider logic as the photo case. Below API 18 the intent gets
                    // no output extra at all.
                    if (video != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.valbevia.provider", video));
                            takeVideoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video));
                        }
                        // The limit is 1024 × 1024 × 1536 = 1,610,612,736 bytes (1.5 GiB); the
                        // long literals make the extra a long.
                        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024L * 1536L);
                        currentPicturePath = video.getAbsolutePath();
                    }
                    // The result returns as request code 2 in onActivityResult.
                    startActivityForResult(takeVideoIntent, 2);
                } catch (Exception e) {
                    Log.e("Simple", "Error Attach Video " + e.getMessage());
                }
            }
        } else if (index == 4) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, index);
            } else {
                startActivity(new Intent(this, DocumentSelectActivity.class));
            }
        } else if (index == 3) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, index);
            } else {
                startActivity(new Intent(this, AudioSelectActivity.class));
            }
        } else if(index == 5) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                Log.e("Simple", "Permission READ_CONTACTS");
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, index);
            } else {
                Log.e("Simple", "ATTACH_CONTACT");
                try {
                    // Picks a phone entry; the result returns as request code 31.
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, 31);
                } catch (Exception e) {
                    Log.e("Simple", e.getMessage());
                }
            }
        }else if(index == 6){

            // Without Google Maps installed, index 6 does nothing.
            if(AndroidUtils.isGoogleMapsInstalled(ChatActivity.this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, index);
                } else {
                    Intent intent = new Intent(ChatActivity.this, LocationActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The WebView gets the result first, then the branches below handle this activity's own
        // request codes. Other codes and non-OK results fall through to super.
        webView.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Code 0: the camera wrote to currentPicturePath. The file is uploaded and added to
            // the gallery, and the path is cleared so a later result can't reuse it.
            if (requestCode == 0) {
                if (currentPicturePath == null) {
                    showAttachmentError();
                    return;
                }
                uploadingToast();
                List<File> files = new ArrayList<File>();
                files.add(new File(currentPicturePath));
                // The first argument is true only when threadType is -1.
                SendMessagesHelper.getInstance().uploadFiles(getThreadType() == -1, getThread_fbid(), files);
                FileUtils.addMediaToGallery(currentPicturePath);
                currentPicturePath = null;
            } else if (requestCode == 1) {
                // Code 1 comes from the photo and video chooser opened by
                // StartPhotoSelectActivity. FileUtils.getFile turns the picked uri into a File.
                if (data == null || data.getData() == null) {
                    showAttachmentError();
                    return;
                }
                File file = FileUtils.getFile(this, data.getData());
                uploadingToast();

                List<File> files = new ArrayList<File>();
                files.add(file);
                SendMessagesHelper.getInstance().uploadFiles(getThreadType() == -1, getThread_fbid(), files);

            } else if (requestCode == 2) {
                // Code 2 picks the video path in this order: the pre-generated file if it exists
                // (the returned data is then ignored), else the file behind the returned uri if it
                // exists, else currentPicturePath. When data is null, the second block checks the
                // pre-generated file. Each branch that uses the path clears it, and a path that
                // can't be resolved shows the attachment error.
                String videoPath = null;
                Intent intentData = data;
                if (intentData != null && currentPicturePath != null && new File(currentPicturePath).exists()) {
                    intentData = null;
                }
                if (intentData != null) {
                    if (intentData.getData() != null) {
                        videoPath = FileUtils.getFile(this, intentData.getData()).getPath();
                        if (!new File(videoPath).exists()) {
                            videoPath = currentPicturePath;
                        }
                    } else {
                        videoPath = currentPicturePath;
                    }
                    FileUtils.addMediaToGallery(currentPicturePath);
                    currentPicturePath = null;
                }
                if (videoPath == null && currentPicturePath != null) {
                    File f = new File(currentPicturePath);
                    if (f.exists()) {
                        videoPath = currentPicturePath;
                    }
                    currentPicturePath = null;
                }
                if (videoPath == null) {
                    showAttachmentError();
                    return;
                }

                uploadingToast();
                List<File> files = new ArrayList<File>();
                files.add(new File(videoPath));
                SendMessagesHelper.getInstance().uploadFiles(getThreadType() == -1, getThread_fbid(), files);
            } else if (requestCode == 21) {
                // Code 21 comes from the any-type picker opened by StartDocumentSelectActivity.
                if (data == null || data.getData() == null) {
                    showAttachmentError();
                    return;
                }
                Uri uri = data.getData();
                String uriString = uri.toString();
                if (uriString.contains("com.google.android.apps.photos.contentprovider")) {
                    try {
                        String[] splited = uriString.split("/1/");
                        String part = splited[1];
                        int index = part.indexOf("/ACTUAL");
                        if (index != -1) {
                            part = part.substring(0, index);
                            part = URLDecoder.decode(part, "UTF-8");
                            uri = Uri.parse(part);
                        }
                    } catch (Exception e) {
                    }
                }
                // If no file path resolves, FileUtils.copyFileToCache copies the original returned
                // uri and the copy is uploaded.
                String path = FileUtils.getFile(this, uri).getPath();
                if (path == null) {
                    path = FileUtils.copyFileToCache(data.getData(), "file");
                }
                if (path == null) {
                    showAttachmentError();
                    return;
                }
                uploadingToast();
                List<File> files = new ArrayList<File>();
                files.add(new File(path));
                SendMessagesHelper.getInstance().uploadFiles(getThreadType() == -1, getThread_fbid(), files);
            } else if (requestCode == 31) {

                // Code 31: each row returned for the picked contact is sent as a separate text
                // message of the form "name\nphone". The cursor is closed in finally, even if a
                // send throws.
                if (data == null || data.getData() == null) {
                    showAttachmentError();
                    return;
                }
                Uri contactData = data.getData();
                Cursor c = null;
                try {
                    c = getContentResolver().query(contactData, new String[] {ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME, ContactsContract.CommonDataKinds.Contactables.DATA1}, null, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            String name = c.getString(0);
                            String phones = c.getString(1);
                            SendMessagesHelper.getInstance().sendMessage(getThreadType() == -1, getThread_id(), getThread_fbid(), String.format("%s\n%s", name, phones));
                        }
                    }
                } finally {
                    try {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    void showAttachmentError() {
        // Shown whenever an attachment result can't be resolved to a file.
        Toast toast = Toast.makeText(this, LocaleController.getString("UnsupportedAttachment", R.string.unsupported_attachment), Toast.LENGTH_SHORT);
        toast.show();
    }

    public String getThread_fbid() {
        return thread_fbid;
    }

    public String getThread_id() {
        return thread_id;
    }

    public int getThreadType() {
        return threadType;
    }

    /**
     * Shows a progress dialog, scrolls the page to the bottom and reveals the page's post
     * placeholder. The dialog closes after a fixed 7000 ms, and HideProgressBarDelegate hides the
     * placeholder again. The view work is posted to the UI thread so callers on any thread can use
     * this method.
     */
    void uploadingToast() {

        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog("Uploading sharing file...");
                if(webView != null) {
                    webView.loadUrlJs("javascript:(function() {\n" +
                            "var documentHeight=document.documentElement.offsetHeight;\n" +
                            "var viewportHeight=window.innerHeight;\n" +
                            "window.scrollTo(0,documentHeight-viewportHeight);\n" +
                            "})();");

                    webView.loadUrlJs(Utils.injectCss(
                            "body.touch .async_composer .post_placeholder { display: inherit;}"));
                }
            }
        });

        ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAlertDialog();
            }
        }, 7000);
    }

    /**
     * Receives file lists posted through EventBus; a null or empty list is ignored.
     */
    @Subscribe
    public void onEventMainThread(final ObserverEvent.FileSelectActivityDelegate event) {
        if(event.files != null && !event.files.isEmpty()) {
            uploadingToast();
            Log.e("Simple", "Upload Files: " + event.attachType);
            SendMessagesHelper.getInstance().uploadFiles(getThreadType() == -1, getThread_fbid(), event.files);
        }
    }

    /**
     * Builds a static map image url for the chosen venue, replacing every _lat and _lng
     * placeholder. For example, lat 10.5 and lng 20.25 give center=10.5,20.25&markers=10.5,20.25.
     * The image is downloaded off the UI thread and sent as a location.
     */
    @Subscribe
    public void onEventMainThread(ObserverEvent.LocationSelectActivityDelegate event) {
        if(event.venueFoursquare != null) {
            uploadingToast();
            Log.e("Simple", "Upload Files: LocationSelectActivityDelegate");
            String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=764x400&center=_lat,_lng&zoom=16&markers=_lat,_lng"
                    .replace("_lat", "" + event.venueFoursquare.lat)
                    .replace("_lng", "" + event.venueFoursquare.lng);
            Log.e("MeetChat", "URL: " + mapUrl);
            new UploadLocationAsyncTask(event.venueFoursquare).execute(mapUrl);
        }
    }

    /**
     * Scrolls to the document height minus the viewport height, which is the bottom of the page.
     * Posted to the UI thread because the bridge calls it from its own thread.
     */
    void doScrollToBottomThreads() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrlJs("javascript:(function() {\n" +
                            "var documentHeight=document.documentElement.offsetHeight;\n" +
                            "var viewportHeight=window.innerHeight;\n" +
                            "window.scrollTo(0,documentHeight-viewportHeight);\n" +
                            "})();");
                }
            }
        });
    }

    /**
     * The script reads the value of the first element named fb_dtsg and passes it back through
     * adv.fbDtsg. If no such element exists, the script throws and nothing is stored.
     */
    void doLoadFbDtsg() {
        Log.e("ValbeVia", "Start Load fbDtsg");
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrlJs("javascript:(function() {\n" +
                            "\tvar fb_dtsg = document.getElementsByName('fb_dtsg')[0].value;\n" +
                            "\tadv.fbDtsg(fb_dtsg);\n" +
                            "})();");
                }
            }
        });
    }

    /**
     * Runs only while isLoadingMessage is true. The script calls back only once an element with id
     * messageGroup exists, so repeated polls do nothing until then.
     */
    void doMessengerLoaded() {
        if(isLoadingMessage) {
            webView.loadUrlJs("javascript:(function() {\n" +
                    "var divTN = document.getElementById('messageGroup');\n" +
                    "if (divTN) {\n" +
                    "\t\t\tadv.onMessageThreadLoaded();\n" +
                    "}\n" +
                    "})();");
        }
    }

    /**
     * Theme 0 or 3 uses DefaultTheme, 1 uses BlackTheme and 2 uses DraculaTheme. Any other value
     * sets no theme here.
     */
    void setThemes() {
        if(AppPreferences.INSTANCE.getThemes() == 0
                || AppPreferences.INSTANCE.getThemes() == 3) {
            setTheme(R.style.DefaultTheme);
        } else if(AppPreferences.INSTANCE.getThemes() == 1){
            setTheme(R.style.BlackTheme);
        }else if(AppPreferences.INSTANCE.getThemes() == 2){
            setTheme(R.style.DraculaTheme);
        }
    }

    void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            // Forwards the three-argument overload to the two-argument one and drops the
            // orientation.
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }

            // Location is granted only to http or https origins on a facebook.com host. The final
            // false means the grant is not remembered.
            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin,
                    GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                callback.invoke(origin, isFacebookUrl(origin), false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The spinner stops at 60 percent progress instead of waiting for onPageFinished.
                if (newProgress >= 60) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles that contain a url are ignored. The bare "Facebook" title and help pages
                // show the thread name (mTitle) instead; any other title replaces the toolbar
                // title.
                if (!TextUtils.isEmpty(title)) {
                    if (title.contains("https://") || title.contains("http://")) {
                        return;
                    }

                    if ("Facebook".equals(title)) {
                        toolbar.setTitle(mTitle);

                    } else if (webView.getUrl() != null && webView.getUrl().contains("facebook.com/help")) {
                        toolbar.setTitle(mTitle);
                    } else {
                        toolbar.setTitle(title);
                    }
                }
            }
        });
    }

    /**
     * Opens a chooser with an image picker plus a video GET_CONTENT intent, using the same 1.5 GiB
     * limit as capture. The result returns as request code 1.
     */
    @Subscribe
    public void onEventMainThread(ObserverEvent.StartPhotoSelectActivity event) {
        try {
            Intent videoIntent = new Intent();
            videoIntent.setType("video/*");
            videoIntent.setAction(Intent.ACTION_GET_CONTENT);
            videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024L * 1024L * 1536L);
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(intent, null);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
            startActivityForResult(chooserIntent, 1);
        } catch (Exception e) {
            Log.e("Simple", e.getMessage());
        }
    }

    /**
     * Accepts any file type and returns as request code 21. A failure to start the picker is
     * silently ignored.
     */
    @Subscribe
    public void onEventMainThread(ObserverEvent.StartDocumentSelectActivity event) {
        Log.e("Simple", "StartDocumentSelectActivity");
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("*/*");
            startActivityForResult(photoPickerIntent, 21);
        }catch (Exception e) {}
    }

    @Subscribe
    public void onEventMainThread(UiEvent.ApplyColorThreadDelegate event) {
        // A color of 0 is ignored. Masking to 24 bits turns 0xFF0083FF into "#0083FF". The field
        // keeps "0083FF", the helper stores "#0083FF", and a settings-change event with value 4 is
        // posted. The reload then rebuilds the stylesheet with the new bubble color.
        if(event.color != 0) {

            String color = String.format("#%06X", (0xFFFFFF & event.color));
            thread_colors = color.substring(1);

            ThreadHelper.getInstance().saveThreadColor(getThread_fbid(), color);

            EventBus.getDefault().post(new UiEvent.ChangeSettingsThreadDelegate(4));

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }

    /**
     * Sets up the toolbar, the composer and the WebView. It has to run before the first loadUrl
     * because it sets the user agent, JavaScript and the "adv" bridge.
     */
    void setups() {

        toolbar.setNavigationIcon(R.drawable.nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scMessageComposer.setParentActivity(this);
        scMessageComposer.setParentPanel(parentPanel);
        scMessageComposer.setSizeNotifierLayout(frameLayout, coordinatorLayout);

        scMessageComposer.setMessageComposerListener(this);

        webView.setBackgroundResource(R.drawable.transparent);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Every request from this WebView uses this fixed mobile user agent.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

        ViewUtils.setupFontSize(webView);

        // The block-images preference turns off automatic image loading.
        if(AppPreferences.INSTANCE.isBlockImages()) {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }else {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The app cache size limit is set only below API 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB
        }
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setOnScrollChangedCallback(this);

        webView.setListener(this, new WebviewListener(this, coordinatorLayout, webView));

        // Registers the bridge as "adv", the name every injected script calls.
        webView.addJavascriptInterface(new ChatActivity.WebViewJavaScriptInterface(this), "adv");


        // The keyboard counts as open when its reported height is more than 15% of the root
        // height. For example, with a 1920 px root the limit is 288 px, so a 700 px keyboard pads
        // the panel bottom by 700 px; smaller heights reset the padding to 0.
        coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int rootHeight = coordinatorLayout.getRootView().getHeight();
                int keyboardSize = coordinatorLayout.getKeyboardHeight();
                if (keyboardSize > rootHeight * 0.15) {
                    parentPanel.setPadding(0, 0, 0, keyboardSize);
                    isKeyboardShowing = true;
                } else {
                    parentPanel.setPadding(0, 0, 0, 0);
                    isKeyboardShowing = false;
                }
            }
        });
    }

    /**
     * Hides the post placeholder that uploadingToast and onMessageSend reveal.
     */
    @Subscribe
    public void onEventMainThread(UiEvent.HideProgressBarDelegate delegate) {
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {

                if(webView != null) {
                    webView.loadUrl(Utils.injectCss("body.touch .async_composer .post_placeholder { display: none;}"));
                }
            }
        });
    }

    /**
     * Injects the script stored in preferences 200 ms after each call. Errors while reading the
     * preference or posting are ignored.
     */
    void setFirstJs() {
        try {
            final String input = AppPreferences.INSTANCE.getJavascript1();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrlJs(input);
                }
            }, 200);
        }catch (Exception e) {

        }
    }

    @Override
    public void onScroll(int l, int t) {
        // At the top of the page (t == 0), older messages load only if at least 2000 ms have
        // passed since a thread resource began loading. Reaching the top 1500 ms after the thread
        // opens does nothing; at 2500 ms it clicks "see older" and shows the spinner for 600 ms.
        if (t == 0) {
            long diff = Calendar.getInstance().getTimeInMillis() - lastTimeReadChat;
            if(diff >= 2000) {
                loadOlderMessage();
                swipeRefreshLayout.setRefreshing(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 600);
            }
        }
    }

    /**
     * Downloads the static map image into a new picture file, then sends that file with the venue.
     */
    class UploadLocationAsyncTask extends AsyncTask<String, Void, File> {

        MediaVenueFoursquare venueFoursquare;

        public UploadLocationAsyncTask(MediaVenueFoursquare venueFoursquare) {
            this.venueFoursquare = venueFoursquare;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Copies the response into the file in 512-byte chunks. Any exception is swallowed and the
         * file is still returned, so only a null from generatePicturePath stops the send.
         */
        @Override
        protected File doInBackground(String... urls) {
            File file = FileUtils.generatePicturePath();
            try {
                URL url = new URL(Utils.serverUrl(urls[0]));
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                byte[] bytes = new byte[512];
                while(true) {
                    int read = inputStream.read(bytes);
                    if(read == -1) {
                        break;
                    }
                    fileOutputStream.write(bytes, 0, read);
                }
                inputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // Runs on the UI thread; the first argument is true only when threadType is -1.
            super.onPostExecute(file);
            if(file != null) {
                Log.e("MeetChat", "SendMessagesHelper.getInstance().sendLocation");
                SendMessagesHelper.getInstance().sendLocation(ChatActivity.this.getThreadType() == -1, ChatActivity.this.getThread_fbid(), file, venueFoursquare);
            }
        }

    }
    @Override
    public void didPressedAttachButton() {
        openAttachMenu();
    }

    /**
     * Starts the index 0 flow, which launches image capture.
     */
    @Override
    public void didPressedAttachVideo() {
        processSelectedAttach(0);
    }

    /**
     * Created on first use and reused after that. Its delegate passes each button index to
     * processSelectedAttach, and the sheet reveals from the composer's attach button.
     */
    ChatAttachAlert chatAttachAlert;
    void openAttachMenu() {

        if(chatAttachAlert == null) {
            chatAttachAlert = new ChatAttachAlert(ChatActivity.this, ChatActivity.this);
            chatAttachAlert.setDelegate(new ChatAttachAlert.ChatAttachViewDelegate() {
                @Override
                public void didPressedButton(int index) {
                    processSelectedAttach(index);
                }

                @Override
                public View getRevealView() {
                    return scMessageComposer.getAttachButton();
                }
            });
        }

        // Only on API 21 and 22 is the keyboard hidden before the sheet shows.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            hideKeyboard();
        }

        chatAttachAlert.show();
    }

    @Override
    public void needSendTyping() {
    }

    @Override
    public void onTextChanged(CharSequence text, boolean big) {
        Log.e("Simple", "onTextChangedP: " + text + " - " + big);
    }

    /**
     * Only adjusts the page: it scrolls to the bottom, reveals the post placeholder and hides it
     * again after 1500 ms.
     */
    @Override
    public void onMessageSend(CharSequence message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrlJs("javascript:(function() {\n" +
                            "var documentHeight=document.documentElement.offsetHeight;\n" +
                            "var viewportHeight=window.innerHeight;\n" +
                            "window.scrollTo(0,documentHeight-viewportHeight);\n" +
                            "})();");
                }
                webView.loadUrlJs(Utils.injectCss(
                        "body.touch .async_composer .post_placeholder { display: inherit;}"));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrlJs(Utils.injectCss(
                        "body.touch .async_composer .post_placeholder { display: none;}"));
                    }
                }, 1500);

            }
        });
    }

    @Override
    public void onWindowSizeChanged(int size) {

    }

    /**
     * Asks ThreadHelper for the thread history; the callback runs on an OkHttp thread. If the body
     * contains "message_thread" and every link down to the customization info is present, the
     * outgoing bubble color becomes thread_colors. Values longer than six characters lose their
     * first two, so "FF0083FF" becomes "0083FF". Failures are ignored and the default color stays.
     */
    void loadThreadHistory() {
        ThreadHelper.getInstance().getThreadHistory(thread_fbid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseString = response.body().string();
                if(!TextUtils.isEmpty(responseString) && responseString.contains("message_thread")) {
                    Gson gson = new Gson();
                    GraphMessageResponse messageResponse = gson.fromJson(responseString, GraphMessageResponse.class);
                    if(messageResponse != null && messageResponse.getGraphMessageo0() != null && messageResponse.getGraphMessageo0().getGraphMessageData() != null && messageResponse.getGraphMessageo0().getGraphMessageData().getGraphMessageThread() != null) {
                        if(messageResponse.getGraphMessageo0().getGraphMessageData().getGraphMessageThread().getGraphCustomizationInfo() != null) {

                            thread_colors = messageResponse.getGraphMessageo0().getGraphMessageData().getGraphMessageThread().getGraphCustomizationInfo().getOutgoing_bubble_color();
                            if(!TextUtils.isEmpty(thread_colors) && thread_colors.length() > 6) {
                                thread_colors = thread_colors.substring(2);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Dispatches a bubbling click on the link inside #see_older. Does nothing if the page has no
     * such link.
     */
    void loadOlderMessage() {
        webView.loadUrlJs("javascript:(function() {" +
                "var event = new MouseEvent('click', {\n" +
                "'view': window,\n" +
                "'bubbles': true,\n" +
                "});\n" +
                "var target = document.querySelector('#see_older a'); if (target) target.dispatchEvent(event);})();");
    }

    /**
     * Reads the status text from span.fbLastActiveTimestamp inside the main root. If no element
     * matches, the script throws before calling adv.onStatusChange and the subtitle stays as it
     * was.
     */
    void getStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrlJs("javascript:(function() {\n" +
                            "\tvar statusDiv = document.querySelector('#root.acw[role=\\\"main\\\"]>div>._55wr._4g33._52we._44qk span.fbLastActiveTimestamp');\n" +
                            "\tadv.onStatusChange(statusDiv.innerHTML);\n" +
                            "})();");
                }
            }
        });
    }

    /**
     * Plays the reverse of the transition used in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }
}
