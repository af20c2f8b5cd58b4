/*
 * Stand-in for ExoPlayer 2's AdaptiveMediaSourceEventListener (ExoPlayer is not served here): the
 * listener that an adaptive source tells of its loads. The stand-in sources load nothing, so they
 * call no method of it.
 */
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
