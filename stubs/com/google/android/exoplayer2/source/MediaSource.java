/*
 * Stand-in for ExoPlayer r2.0's MediaSource: the type of source the player prepares.
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
