/*
 * Stand-in for ExoPlayer r2.0's DefaultBandwidthMeter: the stand-in player transfers nothing to
 * measure.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
