/*
 * Stand-in for ExoPlayer r2.0's TrackSelectionArray: the type EventListener.onTracksChanged takes.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
