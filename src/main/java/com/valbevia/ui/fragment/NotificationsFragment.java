package com.valbevia.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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

public class NotificationsFragment extends BaseFragment {
    @BindView(R.id.fullscreen_custom_content)
    FrameLayout customViewContainer;
    View mCustomView;
    WebChromeClient.CustomViewCallback mCustomViewCallback;

    @BindView(R.id.webview)
    FastWebViewScroll webView;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    String webViewUrl = "https://m.facebook.com/notifications/";

    View coordinator;
    @BindView(R.id.btnFullscreen)
    RelativeLayout btnFullscreen;
    Set<String> visitedPages;
    boolean firstTimeVisitViewerSet;
    boolean isSetPhotoViewer4PhotoSet = true;
    ArrayList<String> listUrlsPhotoViewerSet;
    TextView tvCountMessage;
    int cssOtherFileCount = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack() && Connectivity.isConnected(mActivity)) {
            btnFullscreen.setVisibility(View.GONE);
            webView.goBack();
        } else {
            mActivity.finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);

        View actionView = MenuItemCompat.getActionView(
                menu.findItem(R.id.menu_messenger));
        tvCountMessage = (TextView) actionView.findViewById(R.id.message_count_tv);


        new MyMenuItemStuffListener(actionView, "Facebook Messages") {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menu.findItem(R.id.menu_messenger));
            }
        };

        MenuItem blockImages = menu.findItem(R.id.menu_block_images);
        blockImages.setChecked(AppPreferences.INSTANCE.isBlockImages());
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent menuIntent = new Intent(mActivity, OnePageActivity.class);
        switch (item.getItemId()) {
            case R.id.menu_events:
                menuIntent.putExtra("url", "https://m.facebook.com/events");
                menuIntent.putExtra("title", getString(R.string.menu_event));
                startActivity(menuIntent);
                break;
            case R.id.menu_search:
                webView.loadUrl("javascript:try{document.querySelector('#search_jewel > a').click();}catch(e){window.location.href='https://m.facebook.com/search';}");
                break;
            case R.id.menu_saved:
                menuIntent.putExtra("url", "https://m.facebook.com/saved");
                menuIntent.putExtra("title", getString(R.string.menu_saved));
                startActivity(menuIntent);
                break;
            case R.id.menu_onthisdays:
                menuIntent.putExtra("url", "https://m.facebook.com/onthisday");
                menuIntent.putExtra("title", getString(R.string.menu_on_this_day));
                startActivity(menuIntent);
                break;

            case R.id.menu_pages:
                menuIntent.putExtra("url", "https://m.facebook.com/pages/launchpoint/?from=pages_nav_discover&ref=bookmarks");
                menuIntent.putExtra("title", getString(R.string.menu_pages));
                startActivity(menuIntent);
                break;
            case R.id.menu_groups:
                menuIntent.putExtra("url", "https://m.facebook.com/groups/?category=membership");
                menuIntent.putExtra("title", getString(R.string.menu_groups));
                startActivity(menuIntent);
                break;
            case R.id.menu_messenger:
                mActivity.finish();
                break;
            case R.id.menu_block_images:
                AppPreferences.INSTANCE.setBlockImages(!item.isChecked());
                item.setChecked(!item.isChecked());
                mActivity.supportInvalidateOptionsMenu();
                webView.getSettings().setLoadsImagesAutomatically(!AppPreferences.INSTANCE.isBlockImages());
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem blockImages = menu.findItem(R.id.menu_block_images);
        blockImages.setChecked(AppPreferences.INSTANCE.isBlockImages());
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
        visitedPages = new HashSet<>();
        setups();
        setupsWebView();
        setupWebChromeClient();
        setupWebViewClient();
        webView.loadUrl(webViewUrl);
        if (!Connectivity.isConnected(mActivity)) {
            webView.loadUrl("file:///android_asset/error.html");
        }

        btnFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listUrlsPhotoViewerSet != null && !listUrlsPhotoViewerSet.isEmpty()) {
                    Intent photoViewerIntent = new Intent(mActivity, PhotoPagerActivity.class);
                    photoViewerIntent.putExtra("photo_url", listUrlsPhotoViewerSet);
                    photoViewerIntent.putExtra("start_position", 0);
                    photoViewerIntent.putExtra("title_key", "Photos");
                    startActivityForResult(photoViewerIntent, 777);
                }
            }
        });


    }

    void setMessagesNum(int countMsgs) {
        if (countMsgs > 0 && tvCountMessage != null) {
            tvCountMessage.setVisibility(View.VISIBLE);
            tvCountMessage.setText(String.format("%s", countMsgs > 9 ? "9+" : countMsgs));
        } else if (countMsgs == 0 && tvCountMessage != null) {
            tvCountMessage.setVisibility(View.GONE);
        }
    }

    void setUpJSCollectionPhotoViewer(long delay) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: setTimeout(function() {\n" +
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
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                new AlertDialog.Builder(mActivity)
                        .setMessage(origin + " wants to use your location")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                try {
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
                if (newProgress >= 20) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                try {
                    if (mCustomView != null) {
                        callback.onCustomViewHidden();
                        return;
                    }
                    // Otherwise, we'll Perform the View swap.
                    mCustomView = view;
                    customViewContainer.setVisibility(View.VISIBLE);
                    customViewContainer.addView(view);
                    mCustomViewCallback = callback;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    void setupWebViewClient() {
        webView.setWebViewClient(new FastWebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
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

                if (url != null && url.contains("m.facebook.com/photos/snowflake/page")) {
                    isSetPhotoViewer4PhotoSet = false;
                }

                if ((!isSetPhotoViewer4PhotoSet) &&
                        (url != null &&
                                ((url.contains("m.facebook.com/favicon.ico") &&
                                        !firstTimeVisitViewerSet) ||
                                        (url.contains("https://scontent"))))) {
                    isSetPhotoViewer4PhotoSet = true;
                    setUpJSCollectionPhotoViewer(4);
                }
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


                if (url.contains("sharer") ||
                        url.contains("/composer/") ||
                        url.contains("throwback_share_source"))
                    view.loadUrl(Utils.injectCss("web/showtopbar.css", mActivity));


                FastHelpers.videoView(webView);
                FastHelpers.updateMessagesService(webView);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                cssOtherFileCount = 0;
                btnFullscreen.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                return urlShouldBeHandledByWebView(request.getUrl().toString()) ? getCssWebResourceResponseFromAsset(request.getUrl().toString()) :
                        super.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
                return urlShouldBeHandledByWebView(url) ? getCssWebResourceResponseFromAsset(url) :
                        super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isReturn = false;
                if (url.split("\\?")[0].endsWith(".jpg")) {
                    Intent photoViewIntent = new Intent(mActivity, PhotoViewActivity.class);
                    photoViewIntent.putExtra("url", url);
                    photoViewIntent.putExtra("title", view.getTitle());
                    startActivity(photoViewIntent);
                    isReturn = true;
                } else if (url.contains("scontent") && url.contains("jpg")) {
                    isReturn = true;

                    // don't open photo if image added to comment text message
                    if (url.contains("l.php?u=")) {
                        isReturn = false;
                    } else {
                        Intent photoViewIntent = new Intent(mActivity, PhotoViewActivity.class);
                        photoViewIntent.putExtra("url", url);
                        photoViewIntent.putExtra("title", view.getTitle());
                        startActivity(photoViewIntent);
                        isReturn = true;
                    }
                } else if (url.contains("market://")
                        || url.contains("mailto:")
                        || url.contains("play.google")
                        || url.contains("youtube")
                        || url.contains("tel:")
                        || url.contains("vid:")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    isReturn = true;
                } else if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
                    webView.loadUrl("https://m.facebook.com/messages?stype=lo&refid=7&_rdr");
                    isReturn = true;
                } else if (!Utils.isHostOf(Uri.parse(url).getHost(), "facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "m.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "mobile.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "mobile.facebook.com/messages")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "m.facebook.com/messages")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "h.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "l.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "0.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "zero.facebook.com")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "fbcdn.net")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "akamaihd.net")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "fb.me")
                        && !Utils.isHostOf(Uri.parse(url).getHost(), "googleusercontent.com")) {

                    // Began - Fix Facebook URl
                    if ((url.startsWith("https://www.facebook.com/")) || (url.startsWith("http://www.facebook.com/"))) {
                        url = url.replace("www.facebook.com", "m.facebook.com");
                        webView.loadUrl(url);
                    } else if (AppPreferences.INSTANCE.isAllowInside() && (url != null && (url.startsWith("http://") || url.startsWith("https://")))) {
                        Intent browserIntent = new Intent(mActivity, BrowserActivity.class);
                        browserIntent.setData(Uri.parse(url));
                        view.getContext().startActivity(browserIntent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            view.getContext().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    isReturn = true;
                }

                return isReturn;
            }

        });
    }

    void setups() {
        coordinator = getActivity().findViewById(R.id.coordinatorLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.colors_for_progress_bar));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!TextUtils.isEmpty(webView.getUrl()))
                    webView.reload();
                else
                    webView.loadUrl(webViewUrl);
            }
        });

    }

    void setupsWebView() {
        webView.getSettings().setUserAgentString("Mozilla/5.0 (BB10; Touch) AppleWebKit/537.1+ (KHTML, like Gecko) Version/10.0.0.1337 Mobile Safari/537.1+");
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

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        }
        webView.getSettings().setAppCachePath(mActivity.getCacheDir().getAbsolutePath());
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setListener(this, new WebviewListener(mActivity, coordinator, webView));
        webView.addJavascriptInterface(new WebViewJavaScriptInterface(mActivity), "adv");
    }

    WebResourceResponse getCssWebResourceResponseFromAsset(String url) {
        String schemeCss = "default_feeds.css";
        if (AppPreferences.INSTANCE.getThemes() == 1) {
            schemeCss = "black.css";
        } else if (AppPreferences.INSTANCE.getThemes() == 2) {
            schemeCss = "dark.css";
        }
        return getUtf8EncodedCssWebResourceResponse(url, schemeCss);
    }

    WebResourceResponse getUtf8EncodedCssWebResourceResponse(String url, String schemeCss) {
        Response response = null;
        String css;
        WebResourceResponse wrResponse = null;
        try {
            if (ValbeViaApp.resourcesCache.containsKey(url)) {
                css = (String) ValbeViaApp.resourcesCache.get(url);
            } else {
                css = AppPreferences.INSTANCE.getThemeUrlCss(url);
                if (!TextUtils.isEmpty(css)) {
                    ValbeViaApp.resourcesCache.put(url, css);
                } else {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    final Call call = okHttpClient.newCall(
                            new Request.Builder().url(Utils.serverUrl(url)).build());
                    try {
                        response = call.execute();
                    } catch (Exception e) {
                        // a Call can only run once, so retry with a fresh copy
                        response = call.clone().execute();
                    }

                    css = Utils.convertStreamToString(response.body().byteStream());
                    ValbeViaApp.resourcesCache.put(url, css);
                    AppPreferences.INSTANCE.setThemeUrlCss(url, css);
                }
            }

            String fontSchemeCSS = "body, div {font-family: #font_style !important;}".replace("#font_style", getResources().getStringArray(R.array.pref_font_style_values)[AppPreferences.INSTANCE.getFontStyle()]);
            css += "\n" + (Utils.getTheme(schemeCss) + fontSchemeCSS);
            wrResponse = new WebResourceResponse("text/css", "UTF-8",
                    new ByteArrayInputStream(css.getBytes("UTF-8")));
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return wrResponse;
    }

    boolean urlShouldBeHandledByWebView(String url) {
        return (url != null && url.contains(".css") && (++cssOtherFileCount) == 1);
    }

    private class WebViewJavaScriptInterface {

        private Context contextJs;

        public WebViewJavaScriptInterface(Context context) {
            this.contextJs = context;
        }

        @JavascriptInterface
        public boolean addPhoto(String imageUrl) {
            if (listUrlsPhotoViewerSet == null) {
                listUrlsPhotoViewerSet = new ArrayList<>();
            }

            if (!listUrlsPhotoViewerSet.contains(imageUrl)) {
                listUrlsPhotoViewerSet.add(imageUrl);
            }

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
        public void getMessages(String countMsgsStr) {
            int countMsgs = 0;
            if (!TextUtils.isEmpty(countMsgsStr) && !countMsgsStr.equals("undefined")) {
                try {
                    countMsgs = Integer.parseInt(countMsgsStr);
                } catch (NumberFormatException e) {
                }
            }

            final int finalCountMsg = countMsgs;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMessagesNum(finalCountMsg);
                }
            });
        }

        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(contextJs, message, (lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
        }

        @JavascriptInterface
        public boolean openPhoto(String imageUrl, String title) {
            if (TextUtils.isEmpty(title) && webView != null) {
                try {
                    title = "Messenger";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int start_position = 0;
            Intent photoViewerIntent = new Intent(mActivity, PhotoPagerActivity.class);
            if (listUrlsPhotoViewerSet != null && ((start_position = listUrlsPhotoViewerSet.indexOf(imageUrl)) > -1)) {

                photoViewerIntent.putExtra("photo_url", listUrlsPhotoViewerSet);
                photoViewerIntent.putExtra("start_position", start_position);
            } else {

                ArrayList<String> data = new ArrayList<>();
                data.add(imageUrl);
                photoViewerIntent.putExtra("photo_url", data);
                photoViewerIntent.putExtra("start_position", 0);
            }

            photoViewerIntent.putExtra("title_key", title);


            startActivityForResult(photoViewerIntent, 777);
            return true;
        }
    }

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
