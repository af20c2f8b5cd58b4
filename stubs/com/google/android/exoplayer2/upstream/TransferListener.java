/*
 * Stand-in for ExoPlayer 2's TransferListener (ExoPlayer is not served here): the listener that
 * data sources tell of their transfers. The stand-in opens no data source, so nothing calls it.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
