package com.valbevia.manager;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.github.clans.fab.FloatingActionMenu;
import com.valbevia.R;
import com.valbevia.views.FastWebViewScroll;

/**
 * Handles what a screen's web view does outside the page: files the page offers for download go
 * to the system DownloadManager, with a Snackbar on the screen's coordinator layout. When the
 * screen has a floating action menu, its button hides while the page scrolls down and comes back
 * when it scrolls up.
 */
public class WebviewListener implements DownloadListener {

    private final Activity activity;
    private final View coordinatorLayout;
    private final FloatingActionMenu fab;

    public WebviewListener(Activity activity, View coordinatorLayout, FastWebViewScroll webView) {
        this(activity, coordinatorLayout, webView, null);
    }

    public WebviewListener(Activity activity, View coordinatorLayout, FastWebViewScroll webView, FloatingActionMenu fab) {
        this.activity = activity;
        this.coordinatorLayout = coordinatorLayout;
        this.fab = fab;
        webView.setDownloadListener(this);
        if (fab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    onScroll(scrollY, oldScrollY);
                }
            });
        }
    }

    void onScroll(int scrollY, int oldScrollY) {
        if (scrollY > oldScrollY && !fab.isMenuButtonHidden()) {
            fab.close(true);
            fab.hideMenuButton(true);
        } else if (scrollY < oldScrollY && fab.isMenuButtonHidden()) {
            fab.showMenuButton(true);
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimetype)
                    .setTitle(name)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The page's session goes with the request, since its files are often behind the login.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                request.addRequestHeader("cookie", cookie);
            }
            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            show(R.string.context_download_image_progress);
        } catch (IllegalStateException e) {
            // The public download folder cannot be written.
            show(R.string.permission_denied);
        } catch (Exception e) {
            show(R.string.lbl_error);
        }
    }

    void show(int message) {
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
