/*
 * Stand-in for ExoPlayer r2.0's Timeline: the windows of the prepared media, each filled into a
 * Timeline.Window on request.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {

    public abstract int getWindowCount();

    /** Fills window with the details of the window at windowIndex and returns it. */
    public abstract Window getWindow(int windowIndex, Window window);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }
}
