/*
 * Stand-in for ExoPlayer 2's ExoPlayer (ExoPlayer is not served here): a player of media sources.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    /**
     * Prepares the player to play the source from its start.
     */
    void prepare(MediaSource mediaSource);

    /**
     * Stops playback and releases the source; the player may be prepared again.
     */
    void stop();
}
