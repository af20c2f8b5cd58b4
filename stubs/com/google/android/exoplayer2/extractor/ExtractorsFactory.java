/*
 * Stand-in for ExoPlayer 2's ExtractorsFactory (ExoPlayer is not served here): what makes the
 * extractors of a container format. The stand-in extracts nothing.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
