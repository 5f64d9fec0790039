package com.valbevia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valbevia.preferences.AppPreferences;
import com.valbevia.preferences.AppSession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: sets up the preference store and the session before any screen runs, and
 * holds the process-wide state the screens and services share.
 */
public class ValbeViaApp extends Application {

    /**
     * Sharing the app removes the ads for this long (the invitation toast says 7 days).
     */
    private static final long SHARE_REMOVES_ADS_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static Context context;
    public static Handler applicationHandler;
    /**
     * False once the user has bought the upgrade, or has shared the app within the last 7 days.
     */
    public static boolean isShowAds = true;
    /**
     * Calls in the web view need WebRTC permission requests, which exist from Lollipop on.
     */
    public static boolean isSupportVideoCall = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    /**
     * True while one of the app's screens is started (in the foreground).
     */
    public static boolean onRunning;
    /**
     * Downloaded CSS text and decoded bitmaps, keyed by URL. Web views read and write it from
     * their I/O threads.
     */
    public static final Map<String, Object> resourcesCache = Collections.synchronizedMap(new HashMap<String, Object>());

    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());

        AppPreferences.load(context);
        AppSession.build();

        long sinceShare = System.currentTimeMillis() - AppPreferences.INSTANCE.getShareUnixLastTime();
        isShowAds = !AppPreferences.INSTANCE.isUpgraded() && sinceShare > SHARE_REMOVES_ADS_MILLIS;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                onRunning = true;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                onRunning = startedActivities > 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }
}
