package com.valbevia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.valbevia.preferences.AppSession;
import com.valbevia.server.StandInServer;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's work on other threads, the signed-in session the
 * stand-in server's state is seeded for, and finding views.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until condition holds (OkHttp and AsyncTask work runs on threads of its own). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** User 1000's session, as the login screen stores it. */
    public static void signIn() {
        AppSession.CURRENT.setCookie("c_user=1000; xs=1");
        AppSession.CURRENT.setUserId("1000");
        AppSession.CURRENT.setFbDtsg("tok");
    }

    /** Stops the server but keeps the setting at its address: every request to it fails. */
    public static void unplug(StandInServer server) {
        String address = System.getProperty("valbevia.server");
        server.stop();
        System.setProperty("valbevia.server", address);
    }

    /** The first TextView in view's tree that shows exactly text; null when none does. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this type in view's tree; null when there is none. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the snackbar the screen shows; null when it shows none. */
    public static String snackbar(Activity activity) {
        ShadowLooper.idleMainLooper();
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The page's location prompt is allowed for the site and refused for another origin. */
    public static void assertOnlyTheSiteGetsTheLocation(WebView webView) {
        boolean[] allowed = {false, true};
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://m.facebook.com", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://news.example", (origin, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
    }
}
