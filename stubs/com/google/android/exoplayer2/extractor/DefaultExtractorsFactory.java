/*
 * Stand-in for ExoPlayer r2.0's DefaultExtractorsFactory: the stand-in player reads no media, so
 * it makes no extractors.
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
