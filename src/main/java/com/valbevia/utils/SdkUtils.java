package com.valbevia.utils;

import android.content.Context;

/**
 * Platform values that have no public API.
 */
public class SdkUtils {

    /**
     * The status bar height in px, read from the framework's dimension; 0 when it has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
