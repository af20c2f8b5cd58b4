package tv.shou.android.util.player;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

import tv.shou.android.util.Logger;
import tv.shou.android.util.NetworkUtils;

/**
 * Logs how one video of a feed plays: how long each load took until the video could play, how
 * often it had to buffer, the tracks chosen and any error. Each line names the feed type ("live",
 * "moment", "edit"), the video's index in the feed (-1 when it has none) and the network type at
 * the time. It listens to the player and to the video's media source.
 */
public class FeedDataSource implements ExoPlayer.EventListener, AdaptiveMediaSourceEventListener,
        ExtractorMediaSource.EventListener {
    private static final String TAG = "FeedDataSource";

    private final Context context;
    private final MappingTrackSelector trackSelector;
    private final String type;
    private final int feedIndex;

    /**
     * When the current load began, or -1 while the video is not loading.
     */
    private long loadStartMs = -1;
    private int bufferCount;

    public FeedDataSource(Context context, MappingTrackSelector trackSelector, String type,
            int feedIndex) {
        this.context = context.getApplicationContext();
        this.trackSelector = trackSelector;
        this.type = type;
        this.feedIndex = feedIndex;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 2 = buffering, 3 = ready
        if (playbackState == 2 && loadStartMs == -1) {
            loadStartMs = SystemClock.elapsedRealtime();
            bufferCount++;
        } else if (playbackState == 3 && loadStartMs != -1) {
            log("ready after %d ms, buffered %d times",
                    SystemClock.elapsedRealtime() - loadStartMs, bufferCount);
            loadStartMs = -1;
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return;
        }
        for (int i = 0; i < info.length && i < trackSelections.length; i++) {
            TrackSelection selection = trackSelections.get(i);
            if (selection == null) {
                log("renderer %d plays nothing of %d groups", i, info.getTrackGroups(i).length);
            } else {
                int track = selection.getIndexInTrackGroup(selection.getSelectedIndex());
                log("renderer %d plays track %d of %d, bitrate %d", i, track,
                        selection.getTrackGroup().length,
                        selection.getTrackGroup().getFormat(track).bitrate);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        log("error after %d buffers", bufferCount);
        Logger.errorWithThrowable(TAG, error);
        loadStartMs = -1;
    }

    @Override
    public void onLoadError(IOException error) {
        log("load error");
        Logger.errorWithThrowable(TAG, error);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    private void log(String message, Object... args) {
        Logger.debug(TAG, "%s #%d (network %d): %s", type, feedIndex,
                NetworkUtils.getNetworkType(context), String.format(message, args));
    }
}
