/*
 * Stand-in for ExoPlayer 2's HlsMediaSource (ExoPlayer is not served here). It loads and parses
 * nothing: its timeline is one period of unknown duration that can't be seeked, as for a live
 * stream, and its tracks are one group holding the one stream at the uri, whose bitrate and codecs
 * are not known.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {

    /**
     * The MIME type of an HLS playlist.
     */
    private static final String APPLICATION_M3U8 = "application/x-mpegURL";

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;

    private Listener sourceListener;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
        sourceListener = listener;
        listener.onSourceInfoRefreshed(new SinglePeriodTimeline(C.TIME_UNSET, false), null);
    }

    @Override
    public MediaPeriod createPeriod(int periodIndex) {
        final TrackGroupArray trackGroups = new TrackGroupArray(new TrackGroup(
                Format.createContainerFormat("0", APPLICATION_M3U8, null, null, Format.NO_VALUE,
                        0, null)));
        return new MediaPeriod() {
            @Override
            public TrackGroupArray getTrackGroups() {
                return trackGroups;
            }
        };
    }

    @Override
    public void releaseSource() {
        sourceListener = null;
    }
}
