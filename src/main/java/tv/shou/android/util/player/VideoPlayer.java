package tv.shou.android.util.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSource;

import tv.shou.android.ShouApplication;

/**
 * One ExoPlayer for the moment pages and the video editor. It plays a file on the device
 * (setDataSource) or a video on the web (setVideoUrl), draws it on the TextureView it is given and
 * passes the player's events on to one PlaybackListener. It starts paused: start() plays. Web
 * videos are read through an HTTP cache, which preload fills ahead with the next video.
 */
public class VideoPlayer implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {

    /**
     * The player's events. onVideoPrepared comes once for each source, when it can first play and
     * its duration is known.
     */
    public interface PlaybackListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onVideoPrepared();

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(PlaybackParameters error);

        void onFirstFrameRendered();

        void onLoadingChanged(boolean isLoading);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onTimelineChanged(Timeline timeline, Object manifest);
    }

    private static final long CACHE_SIZE = 64 * 1024 * 1024;

    /**
     * One cache for every player: OkHttp allows only one open cache per directory.
     */
    private static Cache cache;

    private Handler eventHandler;
    private SimpleExoPlayer player;
    private FeedDataSource feedSource;
    private DataSource.Factory dataSourceFactory;
    private OkHttpClient httpClient;
    private Call preloadCall;
    private PlaybackListener listener;

    private MediaSource mediaSource;
    /**
     * The path or address of the source set last.
     */
    private String source;
    private boolean sourcePrepared;
    private boolean videoPrepared;
    private long startPosition;

    /**
     * Makes the player. Media source events are delivered on handler; type names the feed the
     * videos belong to ("moment", "edit") in the play log.
     */
    public void init(Handler handler, String type) {
        Context context = ShouApplication.appContext;
        eventHandler = handler;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        MappingTrackSelector trackSelector =
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        feedSource = new FeedDataSource(context, trackSelector, type, -1);
        player.addListener(this);
        player.addListener(feedSource);
        player.setVideoListener(this);

        if (cache == null) {
            cache = new Cache(new File(context.getCacheDir(), "video"), CACHE_SIZE);
        }
        httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();
        dataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter,
                new OkHttpDataSourceFactory(httpClient, Util.getUserAgent(context, "Shou"),
                        bandwidthMeter));
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Plays the file at path, from its start.
     */
    public void setDataSource(String path) {
        setSource(path, Uri.fromFile(new File(path)));
    }

    /**
     * Plays the video at url, from its start. The address already set is not loaded again.
     */
    public void setVideoUrl(String url) {
        if (TextUtils.equals(url, source) && sourcePrepared) {
            return;
        }
        setSource(url, Uri.parse(url));
    }

    private void setSource(String source, Uri uri) {
        this.source = source;
        startPosition = 0;
        if (Util.inferContentType(uri) == C.TYPE_HLS) {
            mediaSource = new HlsMediaSource(uri, dataSourceFactory, eventHandler, feedSource);
        } else {
            mediaSource = new ExtractorMediaSource(uri, dataSourceFactory,
                    new DefaultExtractorsFactory(), eventHandler, feedSource);
        }
        sourcePrepared = false;
        prepare();
    }

    /**
     * Loads the source set last unless it is loaded already, as it is again after stop().
     */
    public void prepare() {
        if (mediaSource != null && !sourcePrepared) {
            videoPrepared = false;
            player.prepare(mediaSource);
            sourcePrepared = true;
            if (startPosition > 0) {
                player.seekTo(startPosition);
            }
        }
    }

    /**
     * Where playback of the source starts: the player seeks there now, and again when the source
     * is loaded again.
     */
    public void setStartPosition(long positionMs) {
        startPosition = positionMs;
        player.seekTo(positionMs);
    }

    /**
     * Fetches the video at url into the HTTP cache, so it starts sooner when it is played. Only
     * the latest preload runs; a failed one only means the video is fetched when it plays.
     */
    public void preload(String url) {
        if (preloadCall != null) {
            preloadCall.cancel();
        }
        preloadCall = httpClient.newCall(new Request.Builder().url(url).build());
        preloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The cache keeps the body once it has been read to the end.
                try {
                    BufferedSource body = response.body().source();
                    Buffer buffer = new Buffer();
                    while (body.read(buffer, 8192) != -1) {
                        buffer.clear();
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * The view the video is drawn on; null draws it nowhere.
     */
    public void setTextureView(TextureView textureView) {
        player.setVideoTextureView(textureView);
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * Stops playing and loading. prepare() loads the same source again.
     */
    public void stop() {
        player.stop();
        sourcePrepared = false;
    }

    /**
     * Frees the player. The VideoPlayer can't be used after this.
     */
    public void release() {
        if (preloadCall != null) {
            preloadCall.cancel();
        }
        player.release();
    }

    /**
     * Whether the video plays, or buffers to play.
     */
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady()
                && (state == ExoPlayer.STATE_BUFFERING || state == ExoPlayer.STATE_READY);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The length of the video in milliseconds, 0 while it is not known.
     */
    public long getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    /**
     * Plays at speed times the normal speed, keeping the pitch.
     */
    public void setSpeed(float speed) {
        player.setPlaybackParameters(new PlaybackParameters(speed, 1f));
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (listener != null) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
        if (playbackState == ExoPlayer.STATE_READY && !videoPrepared) {
            videoPrepared = true;
            if (listener != null) {
                listener.onVideoPrepared();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (listener != null) {
            listener.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (listener != null) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        if (listener != null) {
            listener.onTimelineChanged(timeline, manifest);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        if (listener != null) {
            listener.onPlayerError(playbackParameters);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        if (listener != null) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees,
                    pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (listener != null) {
            listener.onFirstFrameRendered();
        }
    }
}
