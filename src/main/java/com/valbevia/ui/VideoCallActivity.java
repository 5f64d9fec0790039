/*
 * Hosts a voice or video call in a full-screen WebView. onCreate builds the call URL from intent
 * extras, or loads a bundled error page when no thread id is given. The WebViewClient sends the
 * first stylesheet request of each page, and every lite_file request, through
 * handleRequestViaOkHttp. That method either fetches the stylesheet with OkHttp and appends a
 * bundled raw style, or serves a drawable as image bytes, caching results in the app-wide
 * resourcesCache. Media permission requests from the call origin switch audio to in-call mode with
 * speakerphone, and onDestroy restores the saved audio state. A double tap toggles the action bar
 * and system bars through one shared Handler.
 */
package com.valbevia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valbevia.ValbeViaApp;
import com.valbevia.R;
import com.valbevia.preferences.AppSession;
import com.valbevia.utils.TrackerScreen;
import com.valbevia.utils.Utils;
import com.valbevia.utils.ViewUtils;
import com.valbevia.views.FastWebViewScroll;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoCallActivity extends AppCompatActivity {
    /**
     * Intent extra read in onCreate; true asks for an audio-only call, giving audio_only=true in a
     * one-to-one link and has_video=0 in a group link.
     */
    public static final String ONLY_CALL = "only_call";
    public static final String TITLE_KEY = "title_key";
    /**
     * Permission requests are granted only when their origin is https on exactly this host,
     * compared case-insensitively in isCallOrigin.
     */
    private static final String CALL_HOST = "www.facebook.com";
    /**
     * Counts stylesheet URLs seen since the last page start. urlShouldBeHandledByWebView
     * increments it, so only the first stylesheet of each page is intercepted.
     */
    int cssOtherFileCount;
    /**
     * Holds the single full-screen view shown by the WebChromeClient; mCustomView is non-null
     * exactly while one is attached, and mCustomViewCallback must be told when it is removed.
     */
    FrameLayout customViewContainer;
    View mCustomView;
    /**
     * Set when a fresh stylesheet response was built with a non-empty bundled style; nothing in
     * this class resets it.
     */
    boolean isReplaceCssSuccessful;
    /**
     * Taken from the groupId extra: -1, the default, builds a one-to-one call link, 1 builds a
     * group call link, and any other value leaves the link empty.
     */
    int threadType;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private FastWebViewScroll webview;
    private String thread_fbid;
    /**
     * Runs the delayed hide and show stages on the main thread; sharing one handler lets each
     * stage cancel the other's pending runnable.
     */
    private final Handler mHideHandler = new Handler();
    private AlertDialog alertDialog;
    boolean onlyCall = false;
    /**
     * Audio mode and speakerphone state captured at the first granted permission request; null
     * means audio was never changed, so onDestroy skips restoring.
     */
    private Integer audioModeBefore;
    private boolean speakerphoneBefore;

    /**
     * A double tap anywhere in the WebView flips between full-screen and bars-shown; returning
     * true marks the gesture as consumed.
     */
    public class GestureDoubleTap extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent event) {
            toggle();
            return true;
        }
    }

    /**
     * True while the action bar is shown; toggle reads it to choose between hide and show.
     */
    private boolean mVisible;
    /**
     * Second hide stage, run UI_ANIMATION_DELAY after the action bar goes. It hides status and
     * navigation bars in sticky immersive mode, so a swipe reveals them only briefly.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint({"InlinedApi"})
        public void run() {
            webview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Second show stage: brings the action bar back after show has already restored the system
     * bars.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        public void run() {
            ActionBar actionBar = VideoCallActivity.this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean AUTO_HIDE = true;

    private final Runnable mHideRunnable = new Runnable() {
        public void run() {
            VideoCallActivity.this.hide();
        }
    };

    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Restarts the auto-hide countdown on each touch and returns false so the touch still reaches
     * the view.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            VideoCallActivity.this.delayedHide(AUTO_HIDE_DELAY_MILLIS);
            return false;
        }
    };

    /**
     * The \A delimiter matches only at the start of input, so a single next() returns the whole
     * stream; an empty stream yields an empty string.
     */
    String convertStreamToString(InputStream is) {
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * A null origin, http, or any other host is rejected. Only the host is compared, so a URL on
     * the same host with an explicit port still passes.
     */
    private static boolean isCallOrigin(Uri origin) {
        return origin != null
                && "https".equalsIgnoreCase(origin.getScheme())
                && CALL_HOST.equalsIgnoreCase(origin.getHost());
    }

    /**
     * Removing the pending hide first keeps at most one queued, so repeated calls restart the
     * delay instead of stacking hides.
     */
    void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Returns a replacement response for an intercepted URL, or null so the WebView loads it
     * normally. Stylesheet URLs and lite_file URLs are the two handled kinds, and any exception
     * also ends in null.
     */
    WebResourceResponse handleRequestViaOkHttp(@NonNull String url) {
        if (url.contains(".css")) {
            Response response = null;
            try {
                String cache;
                // Cache miss: fetch the remote stylesheet, append the bundled style, and build the
                // served text.
                if (!ValbeViaApp.resourcesCache.containsKey(url)) {
                    Log.e("ValbeVia", "Request CSS");
                    Request request = new Request.Builder().url(Utils.serverUrl(url)).build();
                    OkHttpClient client = new OkHttpClient();
                    Call call = client.newCall(request);
                    try {
                        response = call.execute();
                    } catch (Exception e) {
                        // a call can only be executed once, so retry with a fresh copy
                        response = call.clone().execute();

                    }


                    if (Utils.isEmpty(Utils.isEmpty(AppSession.CURRENT.getUserName()) ? AppSession.CURRENT.getUserId() : AppSession.CURRENT.getUserName())) {
                    }
                    // The bundled style is appended after the fetched one, so its rules win over
                    // the page's rules of equal specificity.
                    String cssStyle = Utils.readRawFile(R.raw.video_style, this);
                    cache = convertStreamToString(response.body().byteStream()) + "\n" + cssStyle;

                    // Text is cached only when a user name is set; otherwise every page start
                    // fetches the stylesheet again.
                    if (!TextUtils.isEmpty(AppSession.CURRENT.getUserName()))
                        ValbeViaApp.resourcesCache.put(url, cache);

                    if (!Utils.isEmpty(cssStyle))
                        isReplaceCssSuccessful = true;

                } else {
                    cache = (String) ValbeViaApp.resourcesCache.get(url);
                }

                // Fresh and cached text alike are encoded to UTF-8 bytes on every call.
                return new WebResourceResponse("text/css; charset=utf-8", "utf-8", new ByteArrayInputStream(cache.getBytes("UTF-8")));


            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the connection after the body has been read into
                // cache. On a cache hit, response stays null and nothing is closed.
                if (response != null)
                    response.close();
            }
        } else if (url.startsWith("https://lite_file")) {

            try {
                if (url == null)
                    return null;

                String fileName = url.substring(18).split("/")[0];
                Log.e("ViaOkHttp", fileName);
                // getIdentifier returns 0 when no drawable has that name.
                int id = getResources().getIdentifier(fileName, "drawable", getPackageName());
                Bitmap bitmap;
                // Bitmaps are cached per full URL, so the same drawable reached through two
                // different URLs is decoded twice.
                if (!ValbeViaApp.resourcesCache.containsKey(url)) {
                    bitmap = BitmapFactory.decodeResource(getResources(), id);
                    ValbeViaApp.resourcesCache.put(url, bitmap);
                } else {
                    bitmap = (Bitmap) ValbeViaApp.resourcesCache.get(url);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bitmap is re-encoded as PNG on every request; PNG is lossless, so the
                // quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();

                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                return new WebResourceResponse("text/html", "UTF-8", bs);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * First hide stage: the action bar goes at once and any pending show stage is cancelled. The
     * system bars follow after UI_ANIMATION_DELAY (300 ms).
     */
    void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mVisible = false;
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also forwarded to the WebView subclass.
        webview.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back never leaves at once: it shows a confirmation dialog, and only Yes finishes the
     * activity. The dialog is kept in a field so onPause can dismiss it.
     */
    public void onBackPressed() {
        alertDialog = new AlertDialog.Builder(this).setMessage(R.string.cancel_call_prompt).setTitle(R.string.app_name).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                VideoCallActivity.this.finish();
                VideoCallActivity.super.onBackPressed();
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create();
        alertDialog.show();
    }

    /**
     * Clients and settings are all configured before loadUrl at the end, so the first page request
     * is already intercepted and permission requests are already handled.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video_call);
        mVisible = true;
        webview = (FastWebViewScroll) findViewById(R.id.video_webview);

        this.webview.getSettings().setLoadsImagesAutomatically(true);
        // Page scripts can call makeToast through the object registered under the name adv.
        webview.addJavascriptInterface(new WebViewJavaScriptInterface(this), "adv");
        customViewContainer = (FrameLayout) findViewById(R.id.webview_layout_container);
        ViewUtils.setupFontSize(webview);
        Utils.setUserAgent("https://www.facebook.com/videocall", webview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TrackerScreen.open(this, "VideoCallActivity");

        final GestureDetector detector = new GestureDetector(this, new GestureDoubleTap());
        webview.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            // Returning true swallows every page console message instead of logging it.
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Requests from any other origin are denied before audio state is touched.
                if (!isCallOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The prior audio state is saved only once, so a second request cannot overwrite
                // it with the in-call mode.
                if (audioModeBefore == null) {
                    audioModeBefore = am.getMode();
                    speakerphoneBefore = am.isSpeakerphoneOn();
                }
                am.setMode(AudioManager.MODE_IN_CALL);
                am.setSpeakerphoneOn(true);

                // Grants every resource the page asked for, posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        request.grant(request.getResources());
                    }
                });

            }


            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                try {
                    if (mCustomView == null) {
                        return;
                    } else {
                        mCustomView.setVisibility(View.GONE);
                        customViewContainer.setVisibility(View.GONE);
                        customViewContainer.removeView(mCustomView);
                        // Tells the WebView the full-screen view is gone before the reference is
                        // cleared.
                        mCustomViewCallback.onCustomViewHidden();
                        mCustomView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    // Only one custom view at a time: a second request is refused at once by
                    // reporting it hidden.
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


        this.webview.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The check runs before interception and has a side effect: each stylesheet URL
                // increments cssOtherFileCount, so only the first one per page is replaced.
                return urlShouldBeHandledByWebView(url) ? handleRequestViaOkHttp(url) : super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Same routing for the request-object overload that newer platform versions call.
                return urlShouldBeHandledByWebView(request.getUrl().toString()) ? handleRequestViaOkHttp(request.getUrl().toString()) : super.shouldInterceptRequest(view, request);
            }


            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Resets the counter so the first stylesheet of each new page is intercepted
                // again.
                cssOtherFileCount = 0;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Forwards to the older error callback with the numeric code, the description text
                // and the URL.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) settings.setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // http subresources are never loaded into the https call page.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // These settings apply only below JELLY_BEAN_MR2; the app cache limit is 5242880 bytes (5
        // MiB).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setAppCacheMaxSize(5242880);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Lets call audio and video start without a user tap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

        if (getIntent() != null) {
            this.onlyCall = getIntent().getBooleanExtra(ONLY_CALL, false);
            this.threadType = getIntent().getIntExtra("groupId", -1);
            this.thread_fbid = getIntent().getStringExtra("thread_fbid");
        }

        // Without a thread id, the bundled error page is loaded instead of a call.
        if (!Utils.isEmpty(thread_fbid)) {
            try {
                setTitle(getString(R.string.cancel_call));
                String link = "";

                // Example: thread_fbid 123 with onlyCall true gives
                // peer_id=123&is_caller=true&audio_only=true here. For threadType 1 it gives the
                // path GROUP:123/?has_video=0.
                if (this.threadType == -1) {
                    link = String.format("https://www.facebook.com/videocall/incall/?peer_id=%s&is_caller=true&audio_only=%s", this.thread_fbid, this.onlyCall);
                } else if (this.threadType == 1) {
                    link = String.format("https://www.facebook.com/groupcall/GROUP:%s/?has_video=%s", this.thread_fbid, this.onlyCall ? 0 : 1);
                }

                // When threadType is neither -1 nor 1, the empty link is what gets loaded.
                this.webview.loadUrl(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.webview.loadUrl("file:///android_asset/call_error.html");
        }


    }


    /**
     * Restores the audio mode and speakerphone state saved at the first granted request before the
     * WebView is torn down.
     */
    public void onDestroy() {
        if (audioModeBefore != null) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMode(audioModeBefore);
            am.setSpeakerphoneOn(speakerphoneBefore);
        }
        this.webview.removeAllViews();
        this.webview.onDestroy();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Toolbar Up behaves like Back and shows the same confirmation dialog.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @SuppressLint({"NewApi"})
    public void onPause() {
        this.webview.onPause();
        // The confirmation is dismissed so it does not stay up over a paused activity.
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
        super.onPause();
    }

    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // Hides the bars 100 ms after creation, so the call starts full-screen.
        delayedHide(100);
    }

    @SuppressLint({"NewApi"})
    public void onResume() {
        super.onResume();
        this.webview.onResume();
    }

    @SuppressLint({"InlinedApi"})
    void show() {
        // Clears the hide and immersive flags but keeps the layout flags, so content does not
        // shift when the bars reappear.
        webview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * When the bars are shown, hides them; when hidden, shows a hint toast and then brings the
     * bars back.
     */
    void toggle() {
        if (mVisible) {
            hide();
        } else {
            Toast.makeText(this, R.string.exit_voice_call_instructions, Toast.LENGTH_LONG).show();
            show();
        }
    }

    /**
     * True for the first .css URL since the page started and for every lite_file URL. Example: a
     * page loading a.css then b.css gets true then false, as the counter goes from 1 to 2.
     */
    boolean urlShouldBeHandledByWebView(String url) {
        return (url != null && url.contains(".css") && ++cssOtherFileCount == 1)
                || (url != null && url.startsWith("https://lite_file"));
    }

    public class WebViewJavaScriptInterface {
        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            // Shows the page's message as a toast, long when lengthLong is true and short
            // otherwise.
            Toast.makeText(this.context, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }
}
