/*
 * Stand-in for ExoPlayer 2's Player (ExoPlayer is not served here): playback state, position and
 * the listener of its events.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /**
     * Events of a player, called on the thread that made it.
     */
    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    /**
     * Nothing is prepared.
     */
    int STATE_IDLE = 1;
    /**
     * Prepared, but not able to play from the current position yet.
     */
    int STATE_BUFFERING = 2;
    /**
     * Able to play from the current position.
     */
    int STATE_READY = 3;
    /**
     * Played to the end.
     */
    int STATE_ENDED = 4;

    void addListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void release();

    int getRendererType(int index);

    Timeline getCurrentTimeline();

    int getCurrentPeriodIndex();

    /**
     * C.TIME_UNSET while the duration is not known.
     */
    long getDuration();

    long getCurrentPosition();

    /**
     * 0 to 100.
     */
    int getBufferedPercentage();
}
