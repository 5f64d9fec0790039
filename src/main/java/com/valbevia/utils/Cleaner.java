package com.valbevia.utils;

import android.net.Uri;

/**
 * Cleans links taken from the social network's pages before they are routed.
 */
public class Cleaner {

    /**
     * Turns "&amp;" back into "&" and unwraps the site's outbound redirect (l.php?u=...) into its
     * percent-decoded target.
     */
    public static String cleanAndDecodeUrl(String url) {
        url = url.replace("&amp;", "&");
        if (url.contains("/l.php?u=")) {
            String target = Uri.parse(url).getQueryParameter("u");
            if (target != null && target.length() > 0) {
                url = target;
            }
        }
        return url;
    }
}
