/*
 * Stand-in for ExoPlayer r2.0's TrackGroupArray: the type EventListener.onTracksChanged takes.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
