package com.valbevia.utils;

import android.util.DisplayMetrics;

import com.valbevia.ValbeViaApp;

/**
 * Screen metrics of the device.
 */
public class AppDevices {

    private static DisplayMetrics metrics() {
        return ValbeViaApp.getContext().getResources().getDisplayMetrics();
    }

    /**
     * dp to px, rounded up: dp(56) is 168 at 3x density.
     */
    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(metrics().density * value);
    }

    public static int getDeviceWidth() {
        return metrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return metrics().heightPixels;
    }
}
