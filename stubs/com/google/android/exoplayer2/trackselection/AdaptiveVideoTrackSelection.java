/*
 * Stand-in for ExoPlayer r2.0's AdaptiveVideoTrackSelection: only its Factory is made, and the
 * stand-in player has no video tracks to adapt between.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
