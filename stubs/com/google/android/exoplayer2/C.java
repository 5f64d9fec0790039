/*
 * Stand-in for ExoPlayer r2.0's C: the constants the app reads.
 */
package com.google.android.exoplayer2;

public final class C {

    /** Marks a time that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
