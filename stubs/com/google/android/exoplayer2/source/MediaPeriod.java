/*
 * Stand-in for ExoPlayer 2's MediaPeriod (ExoPlayer is not served here): one period of a media
 * source, with its tracks.
 */
package com.google.android.exoplayer2.source;

public interface MediaPeriod {

    TrackGroupArray getTrackGroups();
}
