/*
 * Stand-in for ExoPlayer r2.0's DefaultTrackSelector: the stand-in player has no tracks to select.
 */
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(AdaptiveVideoTrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
