/*
 * Stand-in for ExoPlayer r2.0's DefaultDataSourceFactory: the stand-in player opens no data
 * sources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
