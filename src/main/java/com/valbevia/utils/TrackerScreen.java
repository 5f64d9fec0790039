package com.valbevia.utils;

import android.content.Context;
import android.util.Log;

/**
 * Screen-view tracking. No analytics service is linked in, so each view goes to the log.
 */
public class TrackerScreen {

    public static void open(Context context, String screenName) {
        Log.i("TrackerScreen", "Screen: " + screenName);
    }
}
