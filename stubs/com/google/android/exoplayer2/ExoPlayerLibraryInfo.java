/*
 * Stand-in for ExoPlayer 2's ExoPlayerLibraryInfo (ExoPlayer is not served here): the version of
 * the ExoPlayer API that the stand-in follows.
 */
package com.google.android.exoplayer2;

public final class ExoPlayerLibraryInfo {

    public static final String VERSION = "2.5.4";

    private ExoPlayerLibraryInfo() {
    }
}
