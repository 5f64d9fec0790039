package com.valbevia.manager;

import android.os.Build;
import android.webkit.WebView;

/**
 * Scripts run in the social network's mobile pages. They report the counters shown in the page's
 * header and open videos in the app's player, through the page's "adv" bridge. A bridge that lacks
 * the method a script calls is left alone.
 */
public class FastHelpers {

    /**
     * Reads the counter badge inside the header jewel with this id and passes its text (empty when
     * there is none) to adv.method.
     */
    static String counterScript(String jewelId, String method) {
        return "(function() {"
                + "if (!window.adv || !adv." + method + ") return;"
                + "var e = document.querySelector('#" + jewelId + " [data-sigil=\"count\"], #" + jewelId + " ._59tg');"
                + "adv." + method + "(e ? e.textContent.trim() : '');"
                + "})();";
    }

    /**
     * Makes a tap on each inline video (or video element) not yet hooked open it through
     * adv.processVideo(url, title) instead of playing it in the page.
     */
    public static void videoView(WebView webView) {
        run(webView, "(function() {"
                + "if (!window.adv || !adv.processVideo) return;"
                + "var nodes = document.querySelectorAll('[data-sigil=\"inlineVideo\"], video');"
                + "for (var i = 0; i < nodes.length; i++) {"
                + "var n = nodes[i];"
                + "if (n.getAttribute('lite_video')) continue;"
                + "n.setAttribute('lite_video', 'yes');"
                + "n.addEventListener('click', function(event) {"
                + "var src = null;"
                + "var store = this.getAttribute('data-store');"
                + "if (store) { try { src = JSON.parse(store).src; } catch (x) {} }"
                + "if (!src) { var v = this.tagName == 'VIDEO' ? this : this.querySelector('video'); if (v) src = v.currentSrc || v.src; }"
                + "if (src) { event.preventDefault(); event.stopPropagation(); adv.processVideo(src, document.title); }"
                + "}, true);"
                + "}"
                + "})();");
    }

    public static void updateNotificationsService(WebView webView) {
        run(webView, counterScript("notifications_jewel", "getNotifications"));
    }

    public static void updateMessagesService(WebView webView) {
        run(webView, counterScript("messages_jewel", "getMessages"));
    }

    public static void updateFeedService(WebView webView) {
        run(webView, counterScript("feed_jewel", "getFeedCount"));
    }

    public static void updateFriendsService(WebView webView) {
        run(webView, counterScript("requests_jewel", "getFriends"));
    }

    static void run(WebView webView, String js) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }
}
