/*
 * Shows the mobile messages web page in a scrolling WebView inside a drawer screen and connects it
 * to native code. Page scripts call a JavaScript bridge registered as "adv", which stores the
 * fb_dtsg token and turns link taps and long presses into dialogs, thread-helper calls or other
 * activities. The WebView client replaces the first stylesheet of each page load with cached CSS
 * plus a theme and font, reloads thread URLs without their query parts, and re-injects scripts on
 * every loaded resource. Scrolling near the bottom clicks the page's older-threads link, guarded
 * by isOnThread and isLoadingMoreThread, and onPageStarted resets the per-page stylesheet counter.
 * onCreate also sets up the lock screen, launch-counted ads and prompts, and in-app billing, whose
 * inventory or purchase result turns ads off.
 */
package com.valbevia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.event.UiEvent;
import com.valbevia.iap.IabBroadcastReceiver;
import com.valbevia.iap.IabHelper;
import com.valbevia.iap.IabResult;
import com.valbevia.iap.Inventory;
import com.valbevia.iap.Purchase;
import com.valbevia.manager.WebviewListener;
import com.valbevia.messenger.FriendHelper;
import com.valbevia.messenger.SendMessagesHelper;
import com.valbevia.messenger.ThreadHelper;
import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;
import com.valbevia.receiver.BootCompletedIntentReceiver;
import com.valbevia.services.ReadRssService;
import com.valbevia.utils.AndroidUtils;
import com.valbevia.utils.AppDevices;
import com.valbevia.utils.Connectivity;
import com.valbevia.utils.SdkUtils;
import com.valbevia.utils.ToastAdListener;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewClient;
import com.valbevia.views.FastWebViewScroll;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the drawer's item listener, the billing broadcast listener, and the web view's scroll
 * callback, which it registers in setupsWebView.
 */
public class MessengerActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, IabBroadcastReceiver.IabBroadcastListener,
        FastWebViewScroll.OnScrollChangedCallback {

    /**
     * Set to this activity in onCreate; the bridge and the listeners use it for toasts, dialogs
     * and intents, so it is null until onCreate runs.
     */
    Activity context;

    Toolbar toolbar;
    DrawerLayout drawer;
    NavigationView navigationView;
    View coordinatorLayout;
    FastWebViewScroll webView;
    /**
     * onCreate assigns this same value again just before the first load.
     */
    String webViewUrl = "https://m.facebook.com/messages";
    /**
     * Number of .css requests seen since the last onPageStarted; urlShouldBeHandledByWebView uses
     * it so that only the first stylesheet of each page load is replaced.
     */
    int cssOtherFileCount = 0;
    /**
     * Set in onPageStarted from whether the URL contains "facebook.com/messages"; onScroll loads
     * older threads only while this is true.
     */
    boolean isOnThread = true;
    /**
     * Stops onScroll from firing loadMoreThread again until a 1431 ms timer clears it.
     */
    boolean isLoadingMoreThread = false;

    SwipeRefreshLayout swipeRefreshLayout;
    RelativeLayout parentPanel;
    AlertDialog alertDialog;
    InterstitialAd mInterstitial;
    AdView mAdView;
    RelativeLayout adBanner;
    /**
     * Stays true until fbDtsg first receives a non-empty token; loadUserName then clears it, so
     * the user lookup runs once per activity instance.
     */
    boolean isFirstLoad = true;

    public class MessengerScriptInterface {

        private Context contextJs;

        public MessengerScriptInterface(Context contextJs) {
            this.contextJs = contextJs;
        }

        /**
         * Receives the value of the page's fb_dtsg form field from the injected scripts. Empty
         * values are ignored, and a page without the field makes the script fail before it gets
         * here, so the stored token is never overwritten with nothing.
         */
        @JavascriptInterface
        public void fbDtsg(String value) {
            if (!TextUtils.isEmpty(value)) {
                AppSession.CURRENT.setFbDtsg(value);
                if (isFirstLoad) {
                    // Only the first token received triggers the user lookup.
                    loadUserName();
                }
            }
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(context, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void onTextClicked(String text) {
            // Copies the text the page reports as tapped and confirms it with a short toast.
            Utils.copyToClipboard(context, text);
            makeToast("Text copied", false);
        }

        @JavascriptInterface
        public void openLink(String link) {
            if (!TextUtils.isEmpty(link)) {
                link = "https://m.facebook.com" + link;
                Intent intent = new Intent(context, OnePageActivity.class);
                intent.putExtra("url", link);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openLongPressThreadLink(String link, final String threadFbid, final int groupId) {
            Log.e("ValbeVia", "openLongPressThreadLink: " + link + " - " + threadFbid + " - " + groupId);
            if (!TextUtils.isEmpty(link)) {
                // Dialogs must be built on the UI thread, and this bridge method runs on the
                // WebView's thread.
                AndroidUtils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showListDialog(R.string.ThreadTitle, groupId == 1 ? R.array.groups_messenger_settings : R.array.single_messenger_settings, threadFbid, new OnItemClickListDialog() {
                            @Override
                            public void onItemClick(int which, final String threadFbid) {
                                Log.e("Messenger", "Which: " + which + " - " + threadFbid);
                                if (which == 0) {
                                    // The spinner keeps running until the
                                    // ChangeSettingsThreadDelegate event handler stops it and
                                    // reloads the list.
                                    swipeRefreshLayout.setRefreshing(true);
                                    ThreadHelper.getInstance().archivedThread(threadFbid);
                                } else if (which == 1) {
                                    MaterialDialog dialog = new MaterialDialog.Builder(context)
                                            .title(R.string.DeleteThreadQuestionTitle)
                                            .content(R.string.DeleteThreadQuestion)
                                            .positiveText(R.string.lbl_dialog_ok)
                                            .negativeText(R.string.button_cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    swipeRefreshLayout.setRefreshing(true);
                                                    // The progress dialog is closed by a fixed 2000 ms
                                                    // timer, not by the delete result; the result
                                                    // arrives separately as an event.
                                                    showAlertDialog("Deleting this conversation...");
                                                    ThreadHelper.getInstance().deleteThread(threadFbid);
                                                    ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissAlertDialog();
                                                        }
                                                    }, 2000);
                                                }
                                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else if (which == 2 && groupId == 1) {
                                    MaterialDialog dialog = new MaterialDialog.Builder(context)
                                            .title(R.string.LeaveGroupsQuestionTitle)
                                            .content(R.string.LeaveGroupsQuestion)
                                            .positiveText(R.string.lbl_dialog_ok)
                                            .negativeText(R.string.button_cancel)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    swipeRefreshLayout.setRefreshing(true);
                                                    showAlertDialog("Leaving this conversation...");
                                                    SendMessagesHelper.getInstance().sendMessageLeaveGroups(threadFbid);
                                                    ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dismissAlertDialog();
                                                        }
                                                    }, 2000);
                                                }
                                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {
                                    swipeRefreshLayout.setRefreshing(true);
                                    showAlertDialog("Loading...");
                                    // The event handler shows no snackbar for this action; it only
                                    // stops the spinner and reloads.
                                    ThreadHelper.getInstance().markAsUnread(threadFbid);
                                    ValbeViaApp.applicationHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissAlertDialog();
                                        }
                                    }, 2000);
                                }
                            }
                        });
                    }
                });
            }
        }


        @JavascriptInterface
        public void openMessageLink(String link, String threadFbid, int groupId, String threadName) {
            Log.e("ValbeVia", "openMessageLink: " + link + " - " + threadFbid + " - " + groupId);
            // Ignored while the long-press list dialog is showing, so a tap that arrives during
            // that menu does not also open the thread.
            if (!TextUtils.isEmpty(link) && !isListDialogVisible()) {
                Map<String, String> linkUrl = Utils.getQueryMap(link);
                String threadId = linkUrl.get("tid");
                // The path is made absolute the same way as in openLink, after tid has been read
                // from the relative form.
                link = "https://m.facebook.com" + link;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("url", link);
                intent.putExtra("groupId", groupId);
                intent.putExtra("thread_id", threadId);
                intent.putExtra("thread_name", threadName);
                intent.putExtra("thread_fbid", threadFbid);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onScroll(int l, int t) {
        if (isOnThread) {
            if (!isLoadingMoreThread) {
                if (t >= (int) Math.floor(webView.getContentHeight() * webView.getScale()) - webView.getHeight()
                        - AppDevices.dp(50)) {
                    loadMoreThread();
                    // The flag is set at once, although loadMoreThread clicks only after 200 ms,
                    // so scroll events in between do not queue extra clicks.
                    isLoadingMoreThread = true;
                    // After 1431 ms the next scroll near the bottom may load another batch.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLoadingMoreThread = false;
                        }
                    }, 1431);
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered before anything else and unregistered in onDestroy.
        EventBus.getDefault().register(this);
        setTheme(R.style.DefaultTheme);

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        setContentView(R.layout.activity_messenger_new);
        context = this;
        TrackerScreen.open(this, "MessengerActivity");

        initView();
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.menu_messages);

        // On KitKat and older, the toolbar gets a top margin equal to the status-bar height and
        // the panel gets bottom padding of AppDevices.dp(48).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            lp.topMargin = SdkUtils.getStatusBarHeight(this);
            toolbar.setLayoutParams(lp);
            parentPanel.setPadding(0, 0, 0, AppDevices.dp(48));
        }

        startServicesBackground();
        setups();

        ViewUtils.setupFontSize(webView);
        ViewUtils.setupQuickbar(this, AppPreferences.INSTANCE.isQuicbar());

        setupsWebView();
        webViewUrl = "https://m.facebook.com/messages";
        // A shared link or a notification may start another activity here, but this screen still
        // loads the messages page underneath.
        onNewHandle();
        webView.loadUrl(webViewUrl);
        // Both clients are installed right after loadUrl is called; the page loads asynchronously.
        setWebViewClient();
        setWebChromeClient();
        updateProfileUsers();
        setupsLock();

        // When offline, the local error page replaces the remote load started above.
        if (!Connectivity.isConnected(this)) {
            webView.loadUrl("file:///android_asset/error.html");
        }

        // initAds increments the ".values.messenger" counter that onBackPressed also reads.
        initAds();
        AppPreferences.INSTANCE.increaseOpenApps();
        int countOpenApps = AppPreferences.INSTANCE.getCountOpenApps();


        // The open-apps counter was just incremented, so the drawer opens by itself on the first
        // two launches only.
        if (countOpenApps == 1 || countOpenApps == 2) {
            if (drawer != null) {
                drawer.openDrawer(GravityCompat.START);
            }
        }

        onUpgrade();
        initPremium();

        // Three seconds after creation, if no token has arrived yet, the token-reading script is
        // injected once more.
        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg())) {
                        String js = "javascript:(function() {\n" +
                                "\tvar fb_dtsg = document.getElementsByName('fb_dtsg')[0].value;\n" +
                                "\tadv.fbDtsg(fb_dtsg);\n" +
                                "})();";

                        webView.loadUrlJs(js);
                    }
                }
            }
        }, 3000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messenger_menu, menu);

        // The remove-ads item shows only while ads are on; a missing item makes findItem return
        // null, and the resulting exception is caught and logged.
        try {
            menu.findItem(R.id.menu_remove_ads).setVisible(ValbeViaApp.isShowAds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    void setups() {
        // These flags let the layout extend behind the status and navigation bars.
        drawer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // The navigation icon goes back in page history when that is possible and the device is
        // online; otherwise it toggles the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack() && Connectivity.isConnected(context)) {
                    webView.goBack();
                } else {
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {
                        drawer.openDrawer(GravityCompat.START);
                    }
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        try {
            // The upgrade entry follows ValbeViaApp.isShowAds; the catch covers a menu without
            // that item.
            navigationView.getMenu().findItem(R.id.upgrade).setVisible(ValbeViaApp.isShowAds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        // Pull-to-refresh reloads the page; the spinner is stopped by onPageFinished or when
        // progress reaches 80.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

    }

    void setupsLock() {
        // The lock screen is skipped only when the intent carries the extra "state" equal to
        // "unlocked". Otherwise, with the lock enabled, CustomPinActivity starts, and a cancelled
        // result finishes this activity in onActivityResult.
        String state = (String) getIntent().getSerializableExtra("state");
        if ((state == null || !state.equals("unlocked")) && AppPreferences.INSTANCE.isLockSecurity()) {
            Intent intent = new Intent(context, CustomPinActivity.class);
            intent.putExtra("type", CustomPinActivity.TYPE_UNLOCK);
            startActivityForResult(intent, REQUEST_CODE_UNLOCK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // boReturn stays false for every item handled here; only unlisted items take the
        // superclass result.
        boolean boReturn = false;

        switch (item.getItemId()) {
            case R.id.menu_news_feed:
                startActivity(new Intent(this, SlidingFeedsActivity.class));
                break;

            case R.id.buddylist:
                Intent intent = new Intent(this, OnePageActivity.class);
                intent.putExtra("url", "https://m.facebook.com/buddylist.php");
                intent.putExtra("title", getString(R.string.menu_online));
                startActivity(intent);
                break;

            case R.id.menu_thread_colors:
                startActivity(new Intent(this, ListThreadColorActivity.class));
                break;

            case R.id.refresh_messenger:
                webView.reload();
                break;

            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.menu_remove_ads:
                onUpgradeAppButtonClicked();
                break;

            case R.id.action_message_requests:
                // The folder views load in this same web view, so onPageStarted keeps isOnThread
                // true for them because they contain "facebook.com/messages".
                webView.loadUrl("https://m.facebook.com/messages/?folder=pending&refid=11");
                break;

            case R.id.action_filtered_messages:
                webView.loadUrl("https://m.facebook.com/messages/?folder=other&refid=11");
                break;

            case R.id.action_unread_message:
                webView.loadUrl("https://m.facebook.com/messages/?folder=unread&refid=11");
                break;

            case R.id.action_spam_messages:
                webView.loadUrl("https://m.facebook.com/messages/?folder=spam&refid=11");
                break;

            case R.id.action_archived_messages:
                webView.loadUrl("https://m.facebook.com/messages/?folder=archived&refid=11");
                break;

            case R.id.menu_exit:
                finish();
                break;

            default:
                boReturn = super.onOptionsItemSelected(item);
                break;
        }
        return boReturn;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (webView.canGoBack() && Connectivity.isConnected(this)) {
                webView.goBack();
            } else {
                // This counter is raised once per onCreate by initAds, so the rating dialog
                // appears on a root back press during the 4th, 8th, 16th or 48th creation, until
                // the user has rated. Both of that dialog's buttons finish the activity.
                int countBacks = AppPreferences.INSTANCE.getValues(".values.messenger");

                if (!AppPreferences.INSTANCE.isRateApp() && (countBacks == 4 || countBacks == 8 || countBacks == 16 || countBacks == 48)) {
                    showRate();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    void initView() {
        // Binds every view field used later; each must exist in activity_messenger_new, or the
        // calls that follow will fail.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        coordinatorLayout = findViewById(R.id.coordinator);
        webView = (FastWebViewScroll) findViewById(R.id.webview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        parentPanel = (RelativeLayout) findViewById(R.id.parentPanel);
        adBanner = (RelativeLayout) findViewById(R.id.adBanner);
    }

    void setWebViewClient() {
        // Every hook below runs for every page loaded in this web view, including the folder views
        // and the error page.
        webView.setWebViewClient(new FastWebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // The navigation icon shows a back arrow whenever there is page history, which
                // matches what the navigation click handler does.
                if (view.canGoBack()) {
                    toolbar.setNavigationIcon(R.drawable.nav_back);
                } else {
                    toolbar.setNavigationIcon(R.drawable.nav_drawer);
                }

                setFirstJs();

                if (TextUtils.isEmpty(AppSession.CURRENT.getFbDtsg())) {
                    String js = "javascript:(function() {\n" +
                            "\tvar fb_dtsg = document.getElementsByName('fb_dtsg')[0].value;\n" +
                            "\tadv.fbDtsg(fb_dtsg);\n" +
                            "})();";

                    webView.loadUrlJs(js);
                }

                // Thread URLs carrying "?refid=" or "&__user=" are reloaded without their query,
                // for example ".../messages/thread/123/?refid=11" becomes
                // ".../messages/thread/123/". pageID URLs keep only the part before the first "&".
                // The reloaded URL no longer matches either condition, so this does not repeat.
                if (url != null && url.contains("/messages")) {
                    if (url.startsWith("https://m.facebook.com/messages/thread")
                            && (url.contains("?refid=") || url.contains("&__user="))) {
                        loadDelayedUrl(webView, url.split("\\?")[0]);
                    } else if (url.startsWith("https://m.facebook.com/messages/?pageID=")
                            && url.contains("&")) {
                        loadDelayedUrl(webView, url.split("&")[0]);
                    }
                }
            }

            @Override
            @SuppressLint("ResourceAsColor")
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                swipeRefreshLayout.setRefreshing(false);

                // This rule shifts the header up by 46px and removes the top borders; the same
                // rule is added to every replaced stylesheet.
                String topbarColor = "#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}";

                // Share and composer pages get the showtopbar.css asset instead, so the header
                // stays visible there.
                if (url.contains("sharer") || url.contains("/composer/") || url.contains("throwback_share_source")) {
                    String css = Utils.injectCss("web/showtopbar.css", context);
                    view.loadUrl(css);
                } else {
                    String css = Utils.injectCss(topbarColor);
                    view.loadUrl(css);
                }

                String js = "javascript:(function() {\n" +
                        "\tvar fb_dtsg = document.getElementsByName('fb_dtsg')[0].value;\n" +
                        "\tadv.fbDtsg(fb_dtsg);\n" +
                        "})();";

                webView.loadUrlJs(js);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefreshLayout.setRefreshing(true);
                cssOtherFileCount = 0;
                // Any other page, such as a shared link or an error page, turns off
                // scroll-to-load.
                if (url != null && url.contains("facebook.com/messages")) {
                    isOnThread = true;
                } else {
                    isOnThread = false;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (urlShouldBeHandledByWebView(request.getUrl().toString())) {
                    return getCssWebResourceResponseFromAsset(request.getUrl().toString());
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
                if (urlShouldBeHandledByWebView(url)) {
                    return getCssWebResourceResponseFromAsset(url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            WebResourceResponse getCssWebResourceResponseFromAsset(final String url) {
                // Theme number 1 picks black.css, 2 picks dark.css, 3 picks materialize.css, and
                // any other value picks thread_list.css.
                String theme = "thread_list.css";
                if (AppPreferences.INSTANCE.getThemes() == 3) {
                    theme = "materialize.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 1) {
                    theme = "black.css";
                } else if (AppPreferences.INSTANCE.getThemes() == 2) {
                    theme = "dark.css";
                }

                return getUtf8EncodedCssWebResourceResponse(url, theme);
            }

            // Looks up the CSS in the in-memory cache, then in stored preferences, then over the
            // network, and writes fetched CSS to both stores. Appends the theme, the header rule
            // and a font rule, and returns the result as UTF-8 text/css. On any exception it logs
            // and returns null, and the WebView then loads the original resource itself.
            WebResourceResponse getUtf8EncodedCssWebResourceResponse(final String url, final String mTheme) {
                Response response = null;

                try {
                    String css;

                    if (ValbeViaApp.resourcesCache.containsKey(url)) {
                        css = (String) ValbeViaApp.resourcesCache.get(url);
                    } else {
                        css = AppPreferences.INSTANCE.getThemeUrlCss(url);
                        // Text found in preferences is copied into the memory cache so later pages
                        // skip the preference read.
                        if (!TextUtils.isEmpty(css)) {
                            ValbeViaApp.resourcesCache.put(url, css);
                        } else {

                            Request request = new Request.Builder()
                                    .url(Utils.serverUrl(url))
                                    .build();

                            OkHttpClient client = new OkHttpClient();
                            Call call = client.newCall(request);
                            try {
                                response = call.execute();
                            } catch (Exception ex) {
                                // If the first attempt throws, a clone of the call is tried
                                // exactly once; a second failure reaches the outer catch.
                                response = call.clone().execute();
                            }

                            css = Utils.convertStreamToString(response.body().byteStream());
                            // Both caches are keyed by the full stylesheet URL, so a URL that
                            // changes gets fetched again.
                            ValbeViaApp.resourcesCache.put(url, css);
                            AppPreferences.INSTANCE.setThemeUrlCss(url, css);
                        }
                    }

                    String theme = Utils.getTheme(mTheme);
                    theme += "#header{margin-top:-46px;border:none}._129_>:first-child{border-top:0 solid transparent;border-top-width:0;border-top-style:none;border-top-color:transparent}._129-{border-top:none}";

                    // Font Custom
                    String textStyle = "body, div {" +
                            "font-family: #font_style !important;" +
                            "}";

                    // "#font_style" is replaced by the entry at index getFontStyle() in
                    // pref_font_style_values; for example, index 2 selects the array's third
                    // value.
                    textStyle = textStyle.replace("#font_style", getResources().getStringArray(R.array.pref_font_style_values)[AppPreferences.INSTANCE.getFontStyle()]);
                    theme += textStyle;

                    // The page's own CSS comes first, so the theme, header and font rules appended
                    // after it win where they have equal weight.
                    String themedCss = css + "\n" + theme;
                    return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(themedCss.getBytes("UTF-8")));
                } catch (Exception exc) {
                    exc.printStackTrace();
                } finally {
                    // The network response is closed on every path, including a successful return.
                    if (response != null) {
                        response.close();
                    }
                }

                return null;
            }
        });
    }

    void loadDelayedUrl(final WebView webView, final String url) {
        // Posting defers the load until the current WebView callback has returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Has a side effect: each URL containing ".css" raises the counter, and only the first one
     * since onPageStarted returns true. With three stylesheets, the counts are 1, 2 and 3, so only
     * the first is replaced and the others load normally.
     */
    boolean urlShouldBeHandledByWebView(String url) {
        if (url != null && url.contains(".css")) {
            cssOtherFileCount++;
            return cssOtherFileCount == 1;
        }
        return false;
    }

    void setWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 80% progress the spinner stops, which can be before onPageFinished.
                if (newProgress >= 80) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);

                // Location is granted only to http or https origins on facebook.com or its
                // subdomains, and the grant is not kept for later requests.
                callback.invoke(origin, isFacebookUrl(origin), false);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Empty titles and titles that contain a URL leave the toolbar unchanged.
                if (!TextUtils.isEmpty(title)
                        && !title.contains("https://")
                        && !title.contains("http://")) {

                    // The generic title shows the messages label instead, and help pages show the
                    // app name.
                    if ("Facebook".equals(title)) {
                        toolbar.setTitle(getString(R.string.menu_messages));
                    } else if (webView.getUrl() != null && webView.getUrl().contains("facebook.com/help")) {
                        toolbar.setTitle(getString(R.string.app_name));
                    } else {
                        toolbar.setTitle(title);
                    }
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        Intent intent = new Intent(context, OnePageActivity.class);

        switch (item.getItemId()) {
            case R.id.nav_news_feed:
                Intent newsFeedIntent = new Intent(context, SlidingFeedsActivity.class);
                newsFeedIntent.putExtra("index", 0);
                startActivity(newsFeedIntent);
                break;

            case R.id.nav_friends:
                Intent friendsIntent = new Intent(context, SlidingFeedsActivity.class);
                friendsIntent.putExtra("index", 1);
                startActivity(friendsIntent);
                break;

            case R.id.fb_settings:
                Intent fbSettingsIntent = new Intent(context, SlidingFeedsActivity.class);
                fbSettingsIntent.putExtra("index", 3);
                startActivity(fbSettingsIntent);
                break;

            case R.id.nav_profile:
                intent.putExtra("url", "https://m.facebook.com/profile.php");
                intent.putExtra("title", getString(R.string.menu_profile));
                startActivity(intent);
                break;

            case R.id.nav_photos:
                intent.putExtra("url", "https://m.facebook.com/profile.php?v=photos&soft=composer");
                intent.putExtra("title", getString(R.string.menu_photos));
                startActivity(intent);
                break;

            case R.id.nav_trending:
                intent.putExtra("url", "https://m.facebook.com/search/trending-news/?ref=bookmark&app_id=343553122467255");
                intent.putExtra("title", getString(R.string.menu_trending));
                startActivity(intent);
                break;

            case R.id.nav_groups:
                intent.putExtra("url", "https://m.facebook.com/groups/?category=membership");
                intent.putExtra("title", getString(R.string.menu_groups));
                startActivity(intent);
                break;

            case R.id.nav_pages:
                intent.putExtra("url", "https://m.facebook.com/pages/launchpoint/?from=pages_nav_discover&ref=bookmarks");
                intent.putExtra("title", getString(R.string.menu_pages));
                startActivity(intent);
                break;

            case R.id.nav_event:
                intent.putExtra("url", "https://m.facebook.com/events");
                intent.putExtra("title", getString(R.string.menu_event));
                startActivity(intent);
                break;

            case R.id.nav_on_this_day:
                intent.putExtra("url", "https://m.facebook.com/onthisday");
                intent.putExtra("title", getString(R.string.menu_on_this_day));
                startActivity(intent);
                break;

            case R.id.nav_saved:
                intent.putExtra("url", "https://m.facebook.com/saved");
                intent.putExtra("title", getString(R.string.menu_saved));
                startActivity(intent);
                break;

            case R.id.nav_share:
                // Sharing the app is the same path that the remove-ads dialog offers.
                removeAdsByInvitation();
                break;

            case R.id.nav_settings:
                startActivity(new Intent(context, SettingsActivity.class));
                break;

            case R.id.upgrade:
                onUpgradeAppButtonClicked();
                break;

            case R.id.nav_about:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.pref_about_apps)
                        .setMessage(Html.fromHtml(getString(R.string.pref_about_apps_developer)))
                        .setNegativeButton(android.R.string.ok, null)
                        .create()
                        .show();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    void setupsWebView() {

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
        // Sends scroll events to onScroll, which pages in older threads.
        webView.setOnScrollChangedCallback(this);
        webView.setListener(this, new WebviewListener(this, coordinatorLayout, webView));
        // The name "adv" must match the calls made by every injected script, such as adv.fbDtsg.
        webView.addJavascriptInterface(new MessengerScriptInterface(this), "adv");

        // A touch down or up gives the web view focus so fields in the page can receive keyboard
        // input. Returning false lets the WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    void loadUserName() {
        // Cleared before the thread starts, so a later token from the bridge does not start a
        // second lookup.
        isFirstLoad = false;
        // The lookup runs on its own thread, off both the UI thread and the bridge thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FriendHelper.getInstance().getUserInfo(AppSession.CURRENT.getUserId());
            }
        }).start();
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.UpdateTextSizeEvent event) {
        ViewUtils.setupFontSize(webView);
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.UpdateTextStyleEvent event) {
        webView.reload();
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.ChangeBubbleColorEvent event) {
        webView.reload();
    }

    void loadMoreThread() {

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String js = "javascript:(function() {" +
                        "var event = new MouseEvent('click', {\n" +
                        "'view': window,\n" +
                        "'bubbles': true,\n" +
                        "});\n" +
                        "var target = document.querySelector('#see_older_threads a'); if (target) target.dispatchEvent(event);" +
                        "})();";

                webView.loadUrlJs(js);
            }
        }, 200);
    }

    @Subscribe
    public void onEventMainThread(final UiEvent.ChangeSettingsThreadDelegate event) {

        AndroidUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);

                if (webView != null) {
                    webView.reload();
                }

                // which 0, 1 and 2 map to archive, delete and leave; any other value shows no
                // snackbar.
                if (event.which == 0) {
                    Snackbar.make(coordinatorLayout, "Archived success.", Snackbar.LENGTH_SHORT).show();
                } else if (event.which == 1) {
                    Snackbar.make(coordinatorLayout, "Delete successfully.", Snackbar.LENGTH_SHORT).show();
                } else if (event.which == 2) {
                    Snackbar.make(coordinatorLayout, "Leave successfully.", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_UNLOCK) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }

        // The web view gets every result, so its own requests, such as file choosers, can
        // complete.
        webView.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.e("premium", "onActivityResult handled by IABUtil.");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the web view that onPause paused.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        // Pauses the web view before the activity, and closes the dialog kept in alertDialog so it
        // is not left showing.
        webView.onPause();
        super.onPause();

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        EventBus.getDefault().unregister(this);

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // Destroy in app billing
        if (mHelper != null) {
            try {
                mHelper.disposeWhenFinished();
            } catch (Throwable ex) {
            }
            mHelper = null;
        }
    }

    void setFirstJs() {
        // Runs the script stored in preferences 200 ms later; any exception while reading it is
        // ignored.
        try {
            final String input = AppPreferences.INSTANCE.getJavascript1();
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrlJs(input);
                }
            }, 200);
        } catch (Exception ex) {
        }
    }

    void onUpgrade() {
        // Unless the user has upgraded, the support prompt appears on launches 3, 10, 24 and 32.
        int countOpenApps = AppPreferences.INSTANCE.getCountOpenApps();
        if (!AppPreferences.INSTANCE.isUpgraded()) {
            if (countOpenApps == 3 || countOpenApps == 10 || countOpenApps == 24 || countOpenApps == 32) {
                showAlertSupport();
            }
        }
    }

    void showRate() {
        // Either button finishes the activity. "Okay" marks the app as rated, so onBackPressed
        // never shows this dialog again, and opens the store page built from the package name.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.rate_app_title);
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.rate_app_desc)));
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                AppPreferences.INSTANCE.setRateApp(true);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.appirator_market_url), getPackageName()))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        builder.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // exit app
                finish();
            }
        });
        builder.create().show();
    }

    void onNewHandle() {
        // A shared text is turned into a sharer URL; a Facebook data URI wins over it. Either one
        // opens OnePageActivity. Otherwise a "from_notification" intent whose notify_url is not a
        // messages URL opens SlidingFeedsActivity at tab 2. Any exception is ignored.
        try {
            String sharedUrl = null;

            if (getIntent() != null) {
                String text = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                sharedUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(sharedUrl)) {
                    // For text that does not start with a URL, everything before the first "http"
                    // is dropped; for example, "see http…" keeps the part from index 4. Text with
                    // no "http" is used whole.
                    if (!sharedUrl.startsWith("http://") && !sharedUrl.startsWith("https://")) {
                        int indexOf = sharedUrl.indexOf("http");
                        if (indexOf > 0) {
                            sharedUrl = sharedUrl.substring(indexOf);
                        }
                    }
                    // Both the URL and the subject are percent-encoded into the u and t
                    // parameters; a missing subject becomes an empty t.
                    sharedUrl = String.format("https://m.facebook.com/sharer.php?u=%s&t=%s", Uri.encode(sharedUrl), text == null ? "" : Uri.encode(text));
                    sharedUrl = Uri.parse(sharedUrl).toString();
                }

            }
            if (getIntent() != null && getIntent().getDataString() != null
                    && isFacebookUrl(getIntent().getDataString())) {
                sharedUrl = getIntent().getDataString();
            }

            if (!TextUtils.isEmpty(sharedUrl)) {
                Intent intentSingle = new Intent(context, OnePageActivity.class);
                intentSingle.putExtra("url", sharedUrl);
                startActivity(intentSingle);
            } else {
                if (getIntent() != null && "from_notification".equals(getIntent().getAction())
                        && getIntent().getExtras() != null && getIntent().getExtras().getString("notify_url") != null) {
                    String notifyUrl = getIntent().getExtras().getString("notify_url");

                    if (!TextUtils.isEmpty(notifyUrl) && !notifyUrl.startsWith("https://m.facebook.com/messages")) {
                        Intent notificationsIntent = new Intent(context, SlidingFeedsActivity.class);
                        notificationsIntent.putExtra("index", 2);
                        startActivity(notificationsIntent);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private static boolean isFacebookUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("facebook.com") || host.endsWith(".facebook.com");
    }

    void startServicesBackground() {
        // The background reader and its alarms start only if notifications or messages are enabled
        // in preferences.
        if (AppPreferences.INSTANCE.isEnableNotifications() || AppPreferences.INSTANCE.isEnableMessages()) {
            Intent intent = new Intent(ValbeViaApp.getContext(), ReadRssService.class);
            ValbeViaApp.getContext().startService(intent);
            BootCompletedIntentReceiver.scheduleAlarms(getApplicationContext(), false);
        }
    }

    void initAds() {
        // The interstitial object must exist before the counter check decides whether to load it.
        initInterstitialAd();
        AppPreferences.INSTANCE.increaseValues(".values.messenger");
        int values = AppPreferences.INSTANCE.getValues(".values.messenger");

        // The counter rises once per onCreate, so an interstitial is requested on the 5th, 10th,
        // 15th creation and so on, and only while ads are on.
        if (values > 0 && (values % 5 == 0) && ValbeViaApp.isShowAds) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitial.loadAd(adRequest);
        }

        // The banner is always created and added to the layout, but it is loaded only while ads
        // are on; otherwise its container is GONE.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdListener(new ToastAdListener(this));

        adBanner.addView(mAdView);

        if (ValbeViaApp.isShowAds) {
            adBanner.setVisibility(View.VISIBLE);
            AdRequest adBannerRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adBannerRequest);
        } else {
            adBanner.setVisibility(View.GONE);
        }
    }

    void initInterstitialAd() {
        // Create an ad.
        mInterstitial = new InterstitialAd(this);
        mInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitial.setAdListener(new ToastAdListener(this) {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The interstitial is shown as soon as it loads, so requesting it in initAds is
                // enough to display it.
                mInterstitial.show();
            }
        });
    }

    void showAlertSupport() {
        // Users without the pro support flag are offered the share-to-remove-ads dialog; the rest
        // get a purchase prompt.
        if (!AppPreferences.INSTANCE.isSupportPro()) {
            showRemoveAdsOptions(false);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.support_development_title)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.txt_upgrade_popup)))
                    .setPositiveButton(R.string.btn_support_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onUpgradeAppButtonClicked();
                        }
                    }).setNegativeButton(R.string.btn_support_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    void showRemoveAdsOptions(final boolean isFinished) {
        // isFinished decides whether declining also finishes the activity; the only call here
        // passes false.
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_ads_title)
                .setMessage(Html.fromHtml(getResources().getString(R.string.share_popup)))
                .setPositiveButton(R.string.btn_support_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        removeAdsByInvitation();
                    }
                }).setNegativeButton(R.string.btn_support_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (isFinished) {
                            finish();
                        }
                    }
                })
                .create()
                .show();
    }

    void removeAdsByInvitation() {
        // Logs the "Remove Ads" screen before opening the share flow.
        TrackerScreen.open(this, "Remove Ads");
        Utils.shareApps(this);
    }

    void updateProfileUsers() {

        View navigationHeaderView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        LinearLayout header = (LinearLayout) navigationHeaderView.findViewById(R.id.header);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OnePageActivity.class);
                intent.putExtra("url", "https://m.facebook.com/profile.php");
                startActivity(intent);
                drawer.closeDrawers();
            }
        });

        final TextView tvTitle = (TextView) navigationHeaderView.findViewById(R.id.name);
        final ImageView avatar = (ImageView) navigationHeaderView.findViewById(R.id.avatar);
        final ImageView cover = (ImageView) navigationHeaderView.findViewById(R.id.cover);

        tvTitle.setText(R.string.app_name);

        // The pictures load only when a user id is known.
        if (!TextUtils.isEmpty(AppSession.CURRENT.getUserId())) {

            Glide.with(context)
                    .load(Utils.serverUrl("https://graph.facebook.com/" + AppSession.CURRENT.getUserId() + "/picture?type=normal"))
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(avatar) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatar.setImageDrawable(circularBitmapDrawable);
                        }
                    });


            Glide.with(context)
                    .load(Utils.serverUrl("https://graph.facebook.com/" + AppSession.CURRENT.getUserId() + "/picture?type=large"))
                    .centerCrop()
                    .into(cover);
        }

        if (!TextUtils.isEmpty(AppSession.CURRENT.getFullName())) {
            tvTitle.setText(AppSession.CURRENT.getFullName());
        } else {
            // If the name is still missing, it is read again once after 3000 ms; if it is still
            // empty then, the app name placeholder is replaced by that empty value.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvTitle.setText(AppSession.CURRENT.getFullName());
                }
            }, 3000);
        }
    }

    /**
     * Shared by initPremium and receivedBroadcast. If the premium SKU is owned, it stores the
     * upgrade, turns ads off and updates the UI.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // A null purchase means the SKU is not owned, and nothing changes.
            Purchase gasPurchase = inventory.getPurchase(SKU_PREMIUM);
            if (gasPurchase != null) {
                AppPreferences.INSTANCE.setUpgraded();
                ValbeViaApp.isShowAds = false;
                supportUpgradedUsers();
            }
        }
    };


    // The helper object
    IabHelper mHelper;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * The SKU checked in inventory results and purchase results, and the one launched by
     * onUpgradeAppButtonClicked.
     */
    static final String SKU_PREMIUM = "premium_update_remove_ads";

    // Activity request codes
    static final int RC_REQUEST = 10001;
    /**
     * Request code for CustomPinActivity, checked in onActivityResult.
     */
    static final int REQUEST_CODE_UNLOCK = 613;

    void initPremium() {

        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                mBroadcastReceiver = new IabBroadcastReceiver(MessengerActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });

    }

    @Override
    public void receivedBroadcast() {
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    public static String randomPayloadString() {
        // Builds a 15-letter string from the 26 lowercase letters with SecureRandom, so there are
        // 26^15 possible values.
        SecureRandom random = new SecureRandom();
        String alphabet = "qwertyuiopasdfghjklzxcvbnm";
        int size = 15;
        char[] text = new char[size];
        for (int i = 0; i < size; i++) {
            text[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        }
        return new String(text);
    }

    // Called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // Returns if onDestroy has disposed the helper while the purchase flow was open.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            TrackerScreen.open(MessengerActivity.this, "onUpgrade Finished");

            // Only the premium SKU marks the upgrade and thanks the user.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                displayDialogMessage(getString(R.string.thank_support_message));
                AppPreferences.INSTANCE.setUpgraded();
                ValbeViaApp.isShowAds = false;
                supportUpgradedUsers();
            }
        }
    };

    void onUpgradeAppButtonClicked() {
        // Users who have already upgraded just get ads turned off. Otherwise the purchase flow
        // starts with RC_REQUEST, and its result reaches mPurchaseFinishedListener through
        // onActivityResult. A flow already in progress is ignored.
        if (AppPreferences.INSTANCE.isUpgraded()) {
            ValbeViaApp.isShowAds = false;
            supportUpgradedUsers();
        } else {
            TrackerScreen.open(MessengerActivity.this, "onUpgrade");
            String payload = randomPayloadString();
            try {
                mHelper.launchPurchaseFlow(MessengerActivity.this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
            }
        }
    }


    public void displayDialogMessage(String message) {

        // The dialog cannot be cancelled, so only OK closes it. It is kept in alertDialog so
        // onPause can dismiss it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void supportUpgradedUsers() {
        // Invalidating the menu reruns onCreateOptionsMenu, which reads isShowAds and hides the
        // remove-ads item. The banner and the drawer's upgrade entry are hidden directly.
        supportInvalidateOptionsMenu();

        if (adBanner != null) {
            adBanner.setVisibility(View.GONE);
        }

        try {
            navigationView.getMenu().findItem(R.id.upgrade).setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
