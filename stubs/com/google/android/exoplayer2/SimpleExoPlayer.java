/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (ExoPlayer is not served here). It keeps a player's
 * state, timeline, tracks and listeners and reports them as ExoPlayer does, but it decodes and
 * renders nothing: its one renderer is a video renderer that draws no frame, so the video
 * listener is never called. The position runs on the clock while the player is ready and set to
 * play.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /**
     * Events of the rendered video.
     */
    public interface VideoListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    /**
     * The track types of the renderers, by renderer index.
     */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO};

    private final TrackSelector trackSelector;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Timeline.Period period = new Timeline.Period();

    private VideoListener videoListener;
    private TextureView textureView;

    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private boolean released;

    private MediaSource mediaSource;
    private MediaPeriod mediaPeriod;
    private Timeline timeline = Timeline.EMPTY;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections = new TrackSelectionArray();

    /**
     * The position at clockStartMs. While the position advances, the time since then is added.
     */
    private long positionMs;
    private long clockStartMs;

    protected SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        trackSelector.init(new TrackSelector.InvalidationListener() {
            @Override
            public void onTrackSelectionsInvalidated() {
                if (mediaPeriod != null && !released) {
                    selectTracks();
                }
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * The view the video would be drawn on. Nothing is drawn on it.
     */
    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource();
        }
        this.mediaSource = mediaSource;
        mediaPeriod = null;
        positionMs = 0;
        clockStartMs = SystemClock.elapsedRealtime();
        if (!timeline.isEmpty()) {
            timeline = Timeline.EMPTY;
            dispatchTimelineChanged(timeline, null);
        }
        if (trackGroups.length > 0) {
            trackGroups = TrackGroupArray.EMPTY;
            trackSelections = new TrackSelectionArray();
            dispatchTracksChanged(trackGroups, trackSelections);
        }
        setPlaybackState(STATE_BUFFERING);

        final MediaSource source = mediaSource;
        // The player leaves buffering only when the source reports a non-empty timeline, and it
        // never sends onLoadingChanged or onPlayerError. The library reports loading and passes
        // source errors to onPlayerError.
        source.prepareSource(this, true, new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(Timeline timeline, Object manifest) {
                // A source that was replaced or released no longer reports to the player.
                if (released || source != SimpleExoPlayer.this.mediaSource) {
                    return;
                }
                SimpleExoPlayer.this.timeline = timeline;
                dispatchTimelineChanged(timeline, manifest);
                if (mediaPeriod == null && !timeline.isEmpty()) {
                    mediaPeriod = source.createPeriod(0);
                    trackGroups = mediaPeriod.getTrackGroups();
                    selectTracks();
                    // Ready as soon as the first period is made, with nothing buffered. The
                    // library waits until its renderers are ready.
                    setPlaybackState(STATE_READY);
                }
            }
        });
    }

    @Override
    public void stop() {
        syncPosition();
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
        mediaPeriod = null;
        setPlaybackState(STATE_IDLE);
    }

    /**
     * Sets the speed and pitch; listeners are told of the new parameters.
     */
    public void setPlaybackParameters(final PlaybackParameters parameters) {
        // The speed is never applied: the position still advances one millisecond per elapsed
        // millisecond. The library advances it at the set speed.
        syncPosition();
        if (!released) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onPlaybackParametersChanged(parameters);
                    }
                }
            });
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        syncPosition();
        this.playWhenReady = playWhenReady;
        dispatchPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        clockStartMs = SystemClock.elapsedRealtime();
        if (!released) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onPositionDiscontinuity();
                    }
                }
            });
        }
    }

    /**
     * Releases the source. The player sends no event after this and can't be used again.
     */
    @Override
    public void release() {
        syncPosition();
        released = true;
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
        mediaPeriod = null;
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    /**
     * The stand-in's timelines have one period, so this is always the first.
     */
    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }
        return timeline.getPeriod(getCurrentPeriodIndex(), period).getDurationMs();
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isAdvancing()) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        long duration = getDuration();
        // Reaching the duration only stops the position. The state stays ready and no ended event
        // is sent, whereas the library moves to STATE_ENDED.
        if (duration != C.TIME_UNSET && position > duration) {
            position = duration;
        }
        return position;
    }

    /**
     * Nothing is loaded ahead of the position, so the buffered position is the current one.
     */
    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        if (duration == C.TIME_UNSET) {
            return 0;
        }
        if (duration == 0) {
            return 100;
        }
        long percent = getCurrentPosition() * 100 / duration;
        return (int) Math.max(0, Math.min(100, percent));
    }

    private boolean isAdvancing() {
        return !released && playWhenReady && playbackState == STATE_READY;
    }

    /**
     * Folds the time run so far into positionMs, before anything that starts or stops the clock.
     */
    private void syncPosition() {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
    }

    private void selectTracks() {
        trackSelections = trackSelector.selectTracks(RENDERER_TYPES, trackGroups);
        dispatchTracksChanged(trackGroups, trackSelections);
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        syncPosition();
        this.playbackState = playbackState;
        dispatchPlayerStateChanged(playWhenReady, playbackState);
    }

    private void dispatchPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        if (released) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    private void dispatchTimelineChanged(final Timeline timeline, final Object manifest) {
        if (released) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, manifest);
                }
            }
        });
    }

    private void dispatchTracksChanged(final TrackGroupArray trackGroups,
            final TrackSelectionArray trackSelections) {
        if (released) {
            return;
        }
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onTracksChanged(trackGroups, trackSelections);
                }
            }
        });
    }
}
