/*
 * The web view checks the cookie jar each time a page finishes loading, not just once. It acts on
 * the first check that finds the user cookie, and only while the host is a LoginActivity.
 */
package com.valbevia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valbevia.preferences.AppSession;
import com.valbevia.ui.LoginActivity;
import com.valbevia.utils.Utils;

/**
 * Login dialog: the mobile site's login page in a web view. Once the site's cookie holds c_user,
 * the cookie and the user id are stored in AppSession and LoginActivity goes home.
 */
public class DialogLoginFragment extends DialogFragment {

    static final String SITE_URL = "https://m.facebook.com";
    static final String LOGIN_URL = SITE_URL + "/login.php";

    /**
     * Guards against handling login twice, since later page loads can finish with the same cookie
     * present.
     */
    boolean loggedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Without accepted cookies the site's session cookie would never be stored, and
        // checkLoggedIn could never succeed.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Checked after every finished page because the login flow can redirect through
                // several pages before the cookie appears.
                checkLoggedIn();
            }
        });
        webView.loadUrl(LOGIN_URL);
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Stretches the dialog window to the full screen; this runs in onStart because the
            // window exists only once the dialog is shown.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    void checkLoggedIn() {
        String cookie = CookieManager.getInstance().getCookie(SITE_URL);
        // Returns early if login was already handled, if there is no cookie or no c_user in it, or
        // if the host is not a LoginActivity.
        if (loggedIn || cookie == null || !cookie.contains("c_user") || !(getActivity() instanceof LoginActivity)) {
            return;
        }
        loggedIn = true;
        AppSession.CURRENT.setCookie(cookie);
        AppSession.CURRENT.setUserId(Utils.getUserIdFromCookie(cookie));
        LoginActivity loginActivity = (LoginActivity) getActivity();
        // The state-loss variant lets the dismissal go through even after the host's state has
        // been saved.
        dismissAllowingStateLoss();
        loginActivity.goHome();
    }
}
