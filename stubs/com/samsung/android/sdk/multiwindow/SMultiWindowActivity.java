/*
 * Stand-in for the Samsung multi-window SDK's SMultiWindowActivity: the device has no Samsung
 * multi-window, so the activity is never in it and the listener is never called.
 */
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.graphics.Rect;

public class SMultiWindowActivity {

    public SMultiWindowActivity(Activity activity) {
    }

    public boolean isMultiWindow() {
        return false;
    }

    public void setStateChangeListener(StateChangeListener listener) {
    }

    public interface StateChangeListener {
        void onModeChanged(boolean isMultiWindow);

        void onZoneChanged(int zone);

        void onSizeChanged(Rect size);
    }
}
