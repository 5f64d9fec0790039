package com.valbevia.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valbevia.manager.WebviewListener;

import java.lang.ref.WeakReference;

/**
 * The app's WebView. It reports scrolling and horizontal swipes, runs JavaScript snippets and
 * lets pages pick files to upload (the host forwards its activity results here).
 */
public class FastWebViewScroll extends WebView {

    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    public interface onSwipeListner {
        void onSwipeLeft();

        void onSwipeRight();
    }

    /**
     * Request code of the file chooser started for a page's upload field.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 4001;

    private static final int SWIPE_MIN_DISTANCE_DP = 120;
    private static final int SWIPE_MIN_VELOCITY_DP = 200;

    private OnScrollChangedCallback onScrollChangedCallback;
    private onSwipeListner swipeListener;
    private GestureDetector gestureDetector;
    private WeakReference<Activity> activity;
    private WeakReference<Fragment> fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public FastWebViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(new WebChromeClient());
        final float density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (swipeListener == null || e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only a mostly horizontal, long and fast enough fling counts as a swipe.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_MIN_DISTANCE_DP * density
                        && Math.abs(velocityX) > SWIPE_MIN_VELOCITY_DP * density) {
                    if (dx < 0) {
                        swipeListener.onSwipeLeft();
                    } else {
                        swipeListener.onSwipeRight();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedCallback = callback;
    }

    public void setOnSwipeListner(onSwipeListner listener) {
        swipeListener = listener;
    }

    /**
     * The activity starts the file chooser and gets its result back. The listener, made for this
     * view, has already hooked its downloads and scrolling onto it.
     */
    public void setListener(Activity activity, WebviewListener listener) {
        this.activity = activity != null ? new WeakReference<>(activity) : null;
        this.fragment = null;
    }

    /**
     * As setListener(Activity, WebviewListener), with a fragment starting the file chooser.
     */
    public void setListener(Fragment fragment, WebviewListener listener) {
        this.fragment = fragment != null ? new WeakReference<>(fragment) : null;
        this.activity = null;
    }

    /**
     * Runs a script in the page. A null or empty script is ignored; the "javascript:" prefix is
     * optional.
     */
    public void loadUrlJs(String js) {
        if (TextUtils.isEmpty(js)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(js, null);
        } else {
            loadUrl(js.startsWith("javascript:") ? js : "javascript:" + js);
        }
    }

    /**
     * Gives the chosen files to the page that asked for them. Other request codes are left to
     * the host.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        // A null value tells the page the choice was cancelled.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public void onDestroy() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        destroy();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(l, t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeListener != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The screen's client is kept for all its callbacks; file choosing is added around it.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(new FileChooserChromeClient(client != null ? client : new WebChromeClient()));
    }

    private boolean startFileChooser(Intent intent) {
        try {
            if (fragment != null && fragment.get() != null) {
                fragment.get().startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
                return true;
            }
            if (activity != null && activity.get() != null) {
                activity.get().startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER);
                return true;
            }
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return false;
    }

    private class FileChooserChromeClient extends WebChromeClient {

        private final WebChromeClient client;

        FileChooserChromeClient(WebChromeClient client) {
            this.client = client;
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // Only one chooser at a time: an earlier unanswered one is cancelled.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            Intent intent = params.createIntent();
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            if (!startFileChooser(Intent.createChooser(intent, params.getTitle()))) {
                filePathCallback = null;
                return false;
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            client.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            client.onReceivedTitle(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            client.onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            client.onShowCustomView(view, requestedOrientation, callback);
        }

        @Override
        public void onHideCustomView() {
            client.onHideCustomView();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            client.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @TargetApi(21)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            client.onPermissionRequest(request);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return client.onConsoleMessage(consoleMessage);
        }
    }
}
