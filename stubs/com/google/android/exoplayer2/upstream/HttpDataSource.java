/*
 * Stand-in for ExoPlayer 2's HttpDataSource (ExoPlayer is not served here): a data source over
 * HTTP.
 */
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
    }
}
