/*
 * Stand-in for ExoPlayer 2's MediaSource (ExoPlayer is not served here): media that a player
 * prepares. In the stand-in a period is created by its index alone.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

public interface MediaSource {

    /**
     * Told the source's timeline whenever it is known or changes.
     */
    interface Listener {

        void onSourceInfoRefreshed(Timeline timeline, Object manifest);
    }

    void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener);

    MediaPeriod createPeriod(int periodIndex);

    void releaseSource();
}
