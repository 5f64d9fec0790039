/*
 * Stand-in for the Samsung multi-window SDK's SMultiWindow: this device has no Samsung
 * multi-window support, so initialize always throws SsdkUnsupportedException.
 */
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SMultiWindow {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung multi-window is not supported on this device");
    }
}
