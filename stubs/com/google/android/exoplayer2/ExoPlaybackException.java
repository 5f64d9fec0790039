/*
 * Stand-in for ExoPlayer r2.0's ExoPlaybackException: the error type EventListener.onPlayerError
 * takes. The stand-in player decodes nothing, so it never raises one.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
