/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource (ExoPlayer is not served here): a media file.
 * Its timeline is one seekable period as long as the file, read with MediaMetadataRetriever; a
 * file that can't be read is reported to the event listener as a load error. Its tracks are one
 * group holding the file's video; nothing is decoded.
 */
package com.google.android.exoplayer2.source;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /** Told when the media can't be loaded. */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
        long durationUs = C.TIME_UNSET;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                durationUs = Long.parseLong(duration) * 1000;
            }
        } catch (RuntimeException e) {
            final IOException error = new IOException("Can't read " + uri, e);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(error);
                    }
                });
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
        listener.onSourceInfoRefreshed(new SinglePeriodTimeline(durationUs, durationUs != C.TIME_UNSET), null);
    }

    @Override
    public MediaPeriod createPeriod(int periodIndex) {
        final TrackGroupArray trackGroups = new TrackGroupArray(new TrackGroup(
                Format.createContainerFormat("0", "video/mp4", null, null, Format.NO_VALUE, 0, null)));
        return new MediaPeriod() {
            @Override
            public TrackGroupArray getTrackGroups() {
                return trackGroups;
            }
        };
    }

    @Override
    public void releaseSource() {
    }
}
