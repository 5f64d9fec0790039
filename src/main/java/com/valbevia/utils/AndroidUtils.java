package com.valbevia.utils;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valbevia.ValbeViaApp;

import java.util.Hashtable;


/**
 * Static helpers for the main thread, the keyboard, the screen and assets.
 */
public class AndroidUtils {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    /**
     * The display size in px, kept current on configuration changes.
     */
    public static Point displaySize = new Point();
    /**
     * True while a hardware keyboard is attached and open, so no soft keyboard will come.
     */
    public static boolean usingHardwareInput;
    /**
     * True while the app shows in multi-window mode.
     */
    public static boolean isInMultiwindow;

    static {
        Context context = ValbeViaApp.getContext();
        if (context != null) {
            checkDisplaySize(context, context.getResources().getConfiguration());
            context.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    checkDisplaySize(ValbeViaApp.getContext(), newConfig);
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
    }

    private static void checkDisplaySize(Context context, Configuration configuration) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
        usingHardwareInput = configuration.keyboard != Configuration.KEYBOARD_NOKEYS
                && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            ValbeViaApp.applicationHandler.post(runnable);
        } else {
            ValbeViaApp.applicationHandler.postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        ValbeViaApp.applicationHandler.removeCallbacks(runnable);
    }

    /**
     * Loads a font from assets once; later calls get the same Typeface. Null when it can't be read.
     */
    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(ValbeViaApp.getContext().getAssets(), assetPath);
                    typefaceCache.put(assetPath, t);
                } catch (Exception e) {
                    Log.e("ValbeVia", "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }

    /**
     * Tablets are screens at least 600dp wide in their smallest direction.
     */
    public static boolean isTablet() {
        return ValbeViaApp.getContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isGoogleMapsInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The profile picture of a user or page id; empty for an empty id.
     */
    public static String getAvatarUrl(String fbid) {
        if (fbid == null || fbid.length() == 0) {
            return "";
        }
        return Utils.serverUrl("https://graph.facebook.com/" + fbid + "/picture?type=large");
    }
}
