/*
 * Stand-in for ExoPlayer 2's DataSource (ExoPlayer is not served here): where media data is read
 * from. The stand-in sources load nothing, so no data source is ever made or opened.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
