/*
 * Plays one HLS stream with ExoPlayer on a TextureView, overlays its info panel and controls, and
 * offers menus to report, share, pick quality or message the uploader. The host calls
 * startPlayback with a token, cast and user. initPlayer then builds or reuses the player, and
 * onPlayerStateChanged turns player states into PlaybackState values that onStateChanged renders.
 * A Timer posts progress ticks to messageHandler, and delayed MSG_HIDE messages hide the controls.
 * The lifecycle callbacks release the player and later rebuild it at the saved position. Rotation,
 * buffering and error counts are logged as events.
 */
package tv.shou.android.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.squareup.otto.Subscribe;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Report;
import tv.shou.android.api.model.User;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.Logger;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.SystemUiUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TimeAgoFormatter;
import tv.shou.android.util.TimeUtils;
import tv.shou.android.util.VideoQualityDialog;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.util.player.FeedDataSource;
import tv.shou.android.ui.menu.BottomFragment;
import tv.shou.android.ui.menu.MoreBottomFragment;
import tv.shou.android.ui.menu.ShareBottomFragment;
import tv.shou.android.ui.msg.MessageDetailsActivity;

public class VideoPlayerFragment extends EventBusFragment implements
        View.OnClickListener, ExoPlayer.EventListener, SimpleExoPlayer.VideoListener, ProfileActivity.MoreClickListener {

    /**
     * Static, so every instance shares one bandwidth meter; both the adaptive track selector and
     * the data source factories are fed from it.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    /**
     * Set only by startPlayback; menus and reports read cast.id, token, title and sizes from it,
     * so they rely on startPlayback having run.
     */
    private Cast cast;

    private String videoUri;
    private String createdAt;

    private boolean controlsShown;

    /**
     * Playback position saved by releasePlayer and consumed once by initPlayer, which seeks to it
     * for non-live streams and then resets it to 0.
     */
    private long position;
    private long duration;
    /**
     * Video frame size from onVideoSizeChanged; 0 means no size is known yet, and applyVideoSize
     * and the global-layout callback skip layout until both are non-zero.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Degrees the TextureView is rotated; starts from cast.video_rotation and is cycled by the
     * rotate button through 0, 90, 180 and 270.
     */
    private int videoRotation = 0;

    private Timer timer;

    /**
     * UI-side playback state written by onPlayerStateChanged, onPlayerError, togglePlayback and
     * restartPlayback, and read by the touch and replay handlers to decide what a tap does.
     */
    private PlaybackState state = PlaybackState.UNKNOWN;
    /**
     * -1 marks "not yet computed"; updateStartOffset fills it once on the first rendered frame,
     * and updateProgress adds it to the player position for the time labels.
     */
    private long startOffset = -1;
    private SimpleExoPlayer player;

    private Handler eventHandler;
    private TimeAgoFormatter formatter;

    private boolean playWhenReady;
    /**
     * Reused Period instance that currentPosition passes to Timeline.getPeriod, so a new object is
     * not allocated on every progress tick.
     */
    private Timeline.Period period;

    private DataSource.Factory dataSourceFactory;
    private MappingTrackSelector trackSelector;
    private String userAgent;
    // Layout transition animations
    private Animation infoShowAnimation;
    private Animation infoHideAnimation;
    private Animation controlsShowAnimation;
    private Animation controlsHideAnimation;

    @BindView(R.id.video_view)
    TextureView mTextureView;
    @BindView(R.id.play_replay)
    ImageView mRePlay;
    @BindView(R.id.loading)
    View mLoading;
    @BindView(R.id.error)
    TextView mErrorText;
    @BindView(R.id.info_panel)
    View mInfoPanel;
    @BindView(R.id.controllers)
    View mControllers;
    @BindView(R.id.panel)
    View mWholePanel;

    @BindView(R.id.video_thumbnail)
    SimpleDraweeView mThumbnailView;

    @BindView(R.id.bottom_text)
    TextView mBottomText;
    @BindView(R.id.start_text)
    TextView mStartText;
    @BindView(R.id.end_text)
    TextView mEndText;
    @BindView(R.id.seek_bar)
    SeekBar mSeekBar;

    @BindView(R.id.live)
    TextView mLiveView;
    @BindView(R.id.rotate)
    ImageView mRotateView;
    @BindView(R.id.info)
    ImageView mInfoView;
    @BindView(R.id.close)
    ImageView mCloseView;
    @BindView(R.id.direct_msg)
    ImageView mDirectMsg;

    /**
     * Action string that selects live or VOD behaviour through isLive and isVod; while it is null
     * or unmatched, both checks are false.
     */
    private String token;
    private User user;
    private FeedDataSource feedSource;

    private CastAPI castApi;
    private UserAPI userApi;
    private ArrayList<User> friends;

    private MoreBottomFragment moreFragment;
    private BottomFragment bottomFragment;

    private Handler mainHandler;

    /**
     * Last seen Configuration orientation; onConfigurationChanged compares it to detect a real
     * orientation change before logging the time spent.
     */
    private int orientation = 0;
    /**
     * Start of the current orientation period in wall-clock milliseconds, reset on each
     * orientation change and used for the durations logged there and in onDestroy.
     */
    private long viewStartTime;

    /**
     * Counters sent by reportPlayStatus and onDestroy; reportPlayStatus zeroes them after logging,
     * so each event covers the time since the previous report.
     */
    private int rotationCount;
    private int bufferCount;
    private int errorCount;

    /**
     * A null uri is stored as an empty string, so onActivityCreated's isEmpty check treats both
     * cases the same and shows the loading indicator.
     */
    public static VideoPlayerFragment newInstance(Uri videoUri, int index) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString("uri", videoUri == null ? "" : videoUri.toString());
        args.putInt("feedIndex", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before anything posts MSG_HIDE or MSG_UPDATE_TIME, because onDetach, the
        // timer task and the touch handlers all use it without a null check.
        messageHandler = new FragmentMessageHandler(this);

        playWhenReady = true;
        userAgent = com.google.android.exoplayer2.util.Util.getUserAgent(getActivity(), "Shou");
        // Needs userAgent from the line above, because createHttpDataSourceFactory passes it to
        // the OkHttp data source factory.
        dataSourceFactory = createDataSourceFactory(bandwidthMeter);

        mainHandler = new Handler();

        castApi = new CastAPI();
        userApi = new UserAPI();

        formatter = new TimeAgoFormatter(getContext());
        if (getArguments() != null) {
            videoUri = getArguments().getString("uri");
        }

        // Read friends list
        userApi.friends(null).subscribe(new Consumer<retrofit2.Response<List<User>>>() {
            @Override
            public void accept(retrofit2.Response<List<User>> response) throws Exception {
                final List<User> list = response.body();
                if (list != null) {
                    friends = new ArrayList<>(list);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ErrorHandler.handle(throwable);
            }
        });

        Intent intent = getActivity().getIntent();
        viewWidth = intent.getIntExtra("viewWidth", 0);
        viewHeight = intent.getIntExtra("viewHeight", 0);
        period = new Timeline.Period();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_player, container, false);
        ButterKnife.bind(this, root);

        // Records the starting orientation so the first onConfigurationChanged can tell whether it
        // actually changed.
        orientation = getResources().getConfiguration().orientation;

        initViews();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Routes the hardware volume keys to the music stream while this activity is in front,
        // which is the stream the player's audio uses by default.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (TextUtils.isEmpty(videoUri)) {
            mLoading.setVisibility(View.VISIBLE);
            state = PlaybackState.UNKNOWN;
        }

        setupListeners();

        // Starts the first orientation period; onConfigurationChanged and onDestroy measure
        // elapsed time from here.
        viewStartTime = System.currentTimeMillis();
    }

    /**
     * Entry point for the host and the retry paths. It stores the cast data first, because
     * bindStatusViews and initPlayer read token, cast.created_at and videoUri. It then renders the
     * current state and applies fullscreen for live or VOD tokens.
     */
    public void startPlayback(String token, Cast cast, User user) {
        this.cast = cast;
        this.user = user;
        videoUri = cast.video_url;
        this.token = token;
        this.videoRotation = cast.video_rotation;
        this.createdAt = cast.created_at;

        bindStatusViews();

        initPlayer();

        onStateChanged(state);

        updateFullscreen();
    }

    /**
     * Switches to a static info card for a user instead of video. The cover image is applied only
     * when the launching intent had no "url" extra, because initViews has already loaded that URL
     * into the same view.
     */
    public void showInfo(User user, boolean live) {
        String coverUrl = user.cover.medium_url;

        this.user = user;

        if (!TextUtils.isEmpty(getActivity().getIntent().getStringExtra("url"))) {
            // Do nothing
        } else if (!TextUtils.isEmpty(coverUrl)) {
            mThumbnailView.setImageURI(coverUrl);
        }

        mLoading.setVisibility(View.GONE);
        mTextureView.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.GONE);
        mRotateView.setVisibility(View.GONE);

        mCloseView.setVisibility(View.VISIBLE);

        mStartText.setVisibility(View.GONE);
        // live=true hides both the badge and the direct-message button; otherwise the badge reads
        // offline and messaging is offered.
        if (live) {
            mLiveView.setVisibility(View.GONE);
            mDirectMsg.setVisibility(View.GONE);
        } else {
            mDirectMsg.setVisibility(View.VISIBLE);
            mLiveView.setVisibility(View.VISIBLE);
            mLiveView.setText(R.string.video_text_offline);
            mLiveView.setBackgroundResource(R.drawable.feed_item_offine);
        }
    }

    /**
     * Replaces the video with an error card showing resId over a darker panel; it uses the
     * activity captured in onAttach, so it must run while attached.
     */
    public void showError(int resId) {
        mLoading.setVisibility(View.GONE);
        mTextureView.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.VISIBLE);
        mInfoView.setVisibility(View.GONE);
        mRotateView.setVisibility(View.GONE);
        mDirectMsg.setVisibility(View.GONE);

        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(resId);
        mErrorText.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        mWholePanel.setBackgroundColor(ContextCompat.getColor(activity, R.color.darker_transparent));
        mThumbnailView.setVisibility(View.GONE);
    }

    /**
     * Restores the video surface and icons after showInfo or showError and hides the error text,
     * leaving the spinner visible until player states arrive.
     */
    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mTextureView.setVisibility(View.VISIBLE);
        mInfoPanel.setVisibility(View.GONE);
        mInfoView.setVisibility(View.VISIBLE);
        mRotateView.setVisibility(View.VISIBLE);
        mDirectMsg.setVisibility(View.GONE);

        mErrorText.setVisibility(View.GONE);
        mWholePanel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        mThumbnailView.setVisibility(View.VISIBLE);
    }

    /**
     * The player, track selector, FeedDataSource and listeners are created only when player is
     * null, that is, on first use or after releasePlayer. Each call still builds a new
     * HlsMediaSource for videoUri and prepares it, so calling it with a live player restarts
     * loading from the saved position or from the start.
     */
    private void initPlayer() {
        // 1. Create a default TrackSelector
        if (player == null) {
            this.eventHandler = new Handler();

            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);

            player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);

            // Reads feedIndex from the fragment arguments; a fragment not made through newInstance
            // would have 0 here.
            feedSource = new FeedDataSource(getContext(), trackSelector, "live", getArguments().getInt("feedIndex"));

            player.addListener((ExoPlayer.EventListener) this);
            player.addListener(feedSource);
            player.setVideoListener(this);
            // playWhenReady is set to true in onCreate, so a freshly built player starts as soon
            // as it has buffered enough.
            player.setPlayWhenReady(playWhenReady);
            player.setVideoTextureView(mTextureView);
        }
        // eventHandler and feedSource are handed over as the media source's event handler and
        // listener, so load events from this source reach FeedDataSource.
        HlsMediaSource mediaSource = new HlsMediaSource(Uri.parse(videoUri), dataSourceFactory,
                eventHandler, feedSource);

        player.prepare(mediaSource);
        // A saved position is restored only for non-live streams; for live it is left as is and
        // the stream starts at the player's default position.
        if (position > 0 && !isLive()) {
            player.seekTo(position);
            position = 0;
        }
    }

    /**
     * On API levels above M, play and pause follow onStart and onStop, so playback keeps running
     * while the fragment is visible but not focused, as in multi-window; lower levels use onResume
     * and onPause below.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            resumePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            resumePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            pausePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            pausePlayer();
        }
    }

    /**
     * Captured in onAttach and used by showError, showLoading and showShareDialog; it is cast to
     * ProfileActivity there, so the host must be one.
     */
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Drops any pending auto-hide so it cannot fire after detach; handleMessage also ignores
        // messages once isAdded() is false.
        messageHandler.removeMessages(MSG_HIDE);
        super.onDetach();
    }

    /**
     * A paused, still-existing player is resumed through togglePlayback. In every other case (no
     * player, or one already set to play) the whole startPlayback path runs again, provided a uri
     * and token were set.
     */
    private void resumePlayer() {
        if (player != null && !player.getPlayWhenReady()) {
            togglePlayback();
        } else if (!TextUtils.isEmpty(videoUri) && !TextUtils.isEmpty(token)) {
            startPlayback(token, cast, user);
        }
    }

    /**
     * Only a player that is set to play is released; a paused player is kept and resumed later by
     * resumePlayer.
     */
    private void pausePlayer() {
        if (player != null && player.getPlayWhenReady()) {
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saves the position before release so initPlayer can seek back to it on the next
            // start.
            position = currentPosition();
            player.release();
            player = null;
            // The quality dialog is tied to the old track selector, so it is dropped and rebuilt
            // for the next player.
            qualityDialog = null;

            if (feedSource != null) {
                feedSource = null;
            }
        }
        // Runs even when there is no player, so a leftover progress timer is always stopped.
        stopTimer();
    }

    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In multi-window mode, configuration changes are ignored completely, including the
        // orientation bookkeeping and the relayout.
        if (SystemUtils.isAtLeastNougat() && getActivity().isInMultiWindowMode()) {
            // Do nothing in multi-windows mode
            return;
        }

        // Logs how long was spent before the change, labelled with the name of the new
        // orientation. For example, turning to landscape 42000 ms after viewStartTime logs
        // "landscape" and "42000", then restarts the clock.
        if (orientation != newConfig.orientation) {
            final long current = System.currentTimeMillis();
            // Report time and orientation
            ShouApplication.logEventWithParams(getContext(),"video_orientation",
                    new String[] {"orientation", "time"},
                    new String[] {orientationName(newConfig.orientation), String.valueOf(current - viewStartTime)});

            viewStartTime = current;
        }

        orientation = newConfig.orientation;
        updateFullscreen();
        // The TextureView's new size is only known after the next layout, so the video transform
        // is recomputed there instead of right away.
        applySizeOnLayout();
    }

    /**
     * Any value other than ORIENTATION_LANDSCAPE, including an undefined orientation, is reported
     * as "portrait".
     */
    private String orientationName(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "portrait";
        }
    }

    /**
     * Does nothing unless the token is the live or VOD action. Landscape gets immersive mode and
     * portrait gets plain fullscreen through SystemUiUtils.
     */
    private void updateFullscreen() {
        if (isLive() || isVod()) {
            View decorView = getActivity().getWindow().getDecorView();
            if (isLandscape()) {
                SystemUiUtils.enableImmersiveMode(getActivity());
            } else {
                SystemUiUtils.enableFullscreen(getActivity());
            }
        }
    }

    @Subscribe
    public void onMsgChanged(MessageEvent event) {
        msgChanged = true;
    }

    private boolean msgChanged;

    /**
     * Waits 50 ms and then adds a one-shot global-layout listener. The listener lays the video out
     * with the last known size and removes itself, so it runs once per call.
     */
    public void applySizeOnLayout() {
        // After the layout changes, re-apply the video size on the next global layout
        mTextureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextureView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (videoWidth != 0 && videoHeight != 0) {
                                    layoutVideo(videoWidth, videoHeight);
                                }
                                mTextureView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }
                        });
            }
        }, 50);
    }

    /**
     * Wires the icon click listeners and loads the four fade animations. All four share
     * animationListener, which sets the final visibility when each fade ends.
     */
    private void initViews() {
        mLoading.setVisibility(View.GONE);
        mRotateView.setOnClickListener(this);
        mDirectMsg.setOnClickListener(this);
        mInfoView.setOnClickListener(this);
        mCloseView.setOnClickListener(this);

        controlsShowAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        controlsShowAnimation.setAnimationListener(animationListener);
        controlsHideAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        controlsHideAnimation.setAnimationListener(animationListener);
        infoShowAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        infoShowAnimation.setAnimationListener(animationListener);
        infoHideAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        infoHideAnimation.setAnimationListener(animationListener);

        // Shows the launching intent's cover URL at once and gives the thumbnail a fixed
        // shared-element transition name, so an activity transition can match it.
        String coverUrl = getActivity().getIntent().getStringExtra("url");
        mThumbnailView.setImageURI(coverUrl);
        ViewCompat.setTransitionName(mThumbnailView, "TransitionName");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                getActivity().onBackPressed();
                break;
            case R.id.rotate:
                // Rotating restarts the 3 s auto-hide countdown, removing any pending MSG_HIDE
                // first so only one is queued.
                int msg = MSG_HIDE;
                messageHandler.removeMessages(msg);
                messageHandler.sendEmptyMessageDelayed(msg, 3000);

                rotationCount ++;

                rotateVideo();
                break;
            case R.id.info:
                showMoreMenu();
                break;
            case R.id.direct_msg:
                // Builds a conversation id that is the same for both participants by putting the
                // greater id first. For example, ids "b" (self) and "a" give "ba" whichever side
                // starts the chat.
                String uid = user.id;
                String fromId = new UserAPI().getAccount().id;
                String conversationId = fromId.compareTo(uid) > 0
                        ? fromId + uid : uid + fromId;
                MessageDetailsActivity.start(getActivity(), uid,
                        user.username, conversationId);
                break;
            default:
                break;
        }
    }

    /**
     * Live casts show only the live badge and the start text, whose value updateProgress later
     * fills with elapsed time. Other casts get the ended badge and a relative age parsed from
     * cast.created_at.
     */
    private void bindStatusViews() {
        if (isLive()) {
            mEndText.setVisibility(View.GONE);
            mBottomText.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);

            mLiveView.setText(R.string.video_text_live);
            mLiveView.setBackgroundResource(R.drawable.feed_item_live);

            mStartText.setVisibility(View.VISIBLE);
        } else {
            mLiveView.setText(R.string.video_text_ended);
            mLiveView.setBackgroundResource(R.drawable.feed_item_offine);

            // Show created date
            mStartText.setVisibility(View.VISIBLE);
            mStartText.setText(formatter.formatTimeAgo(
                    TimeUtils.parseDate(cast.created_at).getTime()));
        }
    }

    /**
     * Compares the token with a fixed action string; a null token gives false here and in isVod.
     */
    private boolean isLive() {
        return "com.ox7.shou.action.video.live".equals(token);
    }

    private boolean isVod() {
        return "com.ox7.shou.action.video.vod".equals(token);
    }

    /**
     * Returns the player's position relative to the current period. The period's offset in its
     * window is subtracted when the timeline is not empty, so a period starting 5000 ms into the
     * window at window position 12000 ms reports 7000 ms.
     */
    private long currentPosition() {
        long currentPos = player.getCurrentPosition();

        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            currentPos -= timeline.getPeriod(player.getCurrentPeriodIndex(), period).getPositionInWindowMs();
        }

        return currentPos;
    }


    /**
     * Runs on the handler's thread. MSG_UPDATE_TIME refreshes the seek bar and time labels while a
     * player exists, and MSG_HIDE fades the controls out.
     */
    private void dispatchMessage(Message message) {
        switch (message.what) {
            case MSG_UPDATE_TIME: {
                if (player != null) {
                    updateProgress(currentPosition(), duration);
                }
                break;
            }
            case MSG_HIDE:
                hideControls();
                break;
            default:
                break;
        }
    }

    private FragmentMessageHandler messageHandler;

    // Events to handler
    private static final int MSG_UPDATE_TIME = 1000;
    /**
     * Posted with a 3000 ms delay to auto-hide the controls; every place that reschedules it
     * removes pending copies first.
     */
    private static final int MSG_HIDE = 1001;

    /**
     * Static, and it reaches the fragment only through get(), so queued messages do not hold the
     * fragment directly. Messages arriving after the fragment is removed are dropped by the
     * isAdded check.
     */
    private static class FragmentMessageHandler extends WeakHandler<VideoPlayerFragment> {
        public FragmentMessageHandler(VideoPlayerFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerFragment reference = get();
            if (reference != null && reference.isAdded()) {
                reference.dispatchMessage(msg);
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so it only posts MSG_UPDATE_TIME and leaves the view updates
     * to handleMessage rather than touching views itself.
     */
    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            messageHandler.sendEmptyMessage(MSG_UPDATE_TIME);
        }
    }

    /**
     * Maps each PlaybackState onto the spinner, thumbnail, replay button, error text and controls.
     * UNKNOWN and PREPARING show only the spinner. END and ERROR pin the controls open by
     * cancelling auto-hide. OFFLINE also releases the player.
     */
    private void onStateChanged(PlaybackState playbackState) {
        switch (playbackState) {
            case UNKNOWN:
                hideControls();
                mLoading.setVisibility(View.VISIBLE);
                mRePlay.setVisibility(View.GONE);
                mErrorText.setVisibility(View.GONE);
                break;
            case PREPARING:
                hideControls();
                mLoading.setVisibility(View.VISIBLE);
                mRePlay.setVisibility(View.GONE);
                mErrorText.setVisibility(View.GONE);
                break;
            case BUFFERING:
                // Buffering is the first state in which the player may report a duration, so the
                // end label and seek bar maximum are filled here if they are still unset.
                updateDuration();
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                mRePlay.setVisibility(View.GONE);
                mErrorText.setVisibility(View.GONE);
                break;
            case PLAYING:
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                // startTimer cancels any previous timer first, so repeated PLAYING states never
                // leave two timers ticking.
                startTimer();
                break;
            case END:
                messageHandler.removeMessages(MSG_HIDE);
                showControls();
                mLoading.setVisibility(View.GONE);
                mThumbnailView.setVisibility(View.GONE);
                mRePlay.setVisibility(View.VISIBLE);
                if (isLive()) {
                    mErrorText.setText(R.string.video_player_living_play_info_end);
                } else {
                    mErrorText.setText(R.string.video_player_play_info_end);
                }
                mErrorText.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                messageHandler.removeMessages(MSG_HIDE);
                showControls();
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                mRePlay.setVisibility(View.VISIBLE);
                mErrorText.setVisibility(View.VISIBLE);
                break;
            case OFFLINE:
                showControls();
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                mRePlay.setVisibility(View.GONE);
                mErrorText.setVisibility(View.GONE);
                releasePlayer();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the duration only while the stored value is not positive, and applies it only once the
     * player reports a positive value; after that it is never re-read.
     */
    private void updateDuration() {
        if (player != null && duration <= 0) {
            duration = player.getDuration();
            if (duration > 0) {
                mEndText.setText(TimeUtils.formatDuration(duration));
                mSeekBar.setMax((int) duration);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Taps are consumed and ignored in the idle, unknown, preparing, ended, error and offline
        // states. Otherwise each tap toggles the controls, and showing them schedules auto-hide
        // 3000 ms later. Returning false lets the touch continue to other handlers.
        mWholePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // is error or end status
                if (state == PlaybackState.UNKNOWN || state == PlaybackState.IDLE || state ==
                        PlaybackState.END || state == PlaybackState.PREPARING || state ==
                        PlaybackState.ERROR || state == PlaybackState.OFFLINE) {
                    return true;
                }

                int msg = MSG_HIDE;
                messageHandler.removeMessages(msg);

                if (controlsShown) {
                    hideControls();
                } else {
                    showControls();
                    messageHandler.sendEmptyMessageDelayed(msg, 3000);
                }

                return false;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    player.seekTo((long) seekBar.getProgress());
                    messageHandler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                stopTimer();
                messageHandler.removeMessages(MSG_HIDE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Scales the buffered percentage to the seek bar range; for example, 25 percent of
                // a 120000 max gives a secondary progress of 30000.
                if (player != null) {
                    int percent = player.getBufferedPercentage();
                    mSeekBar.setSecondaryProgress(percent * mSeekBar.getMax() / 100);
                }
            }
        });

        mRePlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (player != null && state != PlaybackState.IDLE) {
                    togglePlayback();
                } else {
                    initPlayer();
                }
            }
        });
    }

    /**
     * PLAYING pauses and stops both the ticks and auto-hide. PAUSED resumes them. END logs and
     * resets the counters, then replays from 0. ERROR rebuilds through startPlayback. Any other
     * state releases the player.
     */
    private void togglePlayback() {
        switch (state) {
            case PLAYING:
                state = PlaybackState.PAUSED;
                player.setPlayWhenReady(false);
                stopTimer();
                messageHandler.removeMessages(MSG_HIDE);
                break;
            case PAUSED:
                state = PlaybackState.PLAYING;
                player.setPlayWhenReady(true);
                startTimer();
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
                break;
            case END:
                reportPlayStatus();
                restartPlayback();

                startTimer();
                messageHandler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
                break;
            case ERROR:
                startPlayback(token, cast, user);
                break;
            default:
                releasePlayer();
                break;
        }
    }

    /**
     * Setting PLAYING directly lets a second tap pause right away, before the player reports its
     * ready state.
     */
    private void restartPlayback() {
        // Set to start position
        player.seekTo(0L);
        state = PlaybackState.PLAYING;
    }

    /**
     * Also resets the seek bar maximum on every tick; before a duration is known that value can be
     * 0 or negative. Live casts put startOffset plus position into the start text, and VOD puts it
     * into the bottom text.
     */
    private void updateProgress(long current, long duration) {
        mSeekBar.setProgress((int) current);
        mSeekBar.setMax((int) duration);

        if (isLive()) {
            mStartText.setText(TimeUtils.formatDuration(startOffset + current));
        } else {
            mBottomText.setText(TimeUtils.formatDuration(startOffset + current));
        }
    }

    /**
     * The seek controls are animated only for VOD tokens, while the info panel fades for every
     * stream type; the final visibility is set when each fade ends.
     */
    private void showControls() {
        controlsShown = true;
        if (isVod()) {
            mControllers.startAnimation(controlsShowAnimation);
        }
        mInfoPanel.startAnimation(infoShowAnimation);
    }

    private void hideControls() {
        controlsShown = false;
        if (isVod()) {
            mControllers.startAnimation(controlsHideAnimation);
        }
        mInfoPanel.startAnimation(infoHideAnimation);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always creates a new one after
     * calling this.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startTimer() {
        stopTimer();
        timer = new Timer();
        // The first tick comes after 100 ms and then one each second. At a fixed rate, missed
        // ticks are run back to back to catch up.
        timer.scheduleAtFixedRate(new ProgressTimerTask(), 100, 1000);
    }

    public enum PlaybackState {
        UNKNOWN,
        IDLE,
        PREPARING,
        BUFFERING,
        PLAYING,
        PAUSED,
        END,
        ERROR,
        OFFLINE,
    }

    /**
     * Logs the final orientation period and the counters without resetting them, then releases the
     * player, which saves the position and stops the timer.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Log event for play
        ShouApplication.logEventWithParams(getContext(),"video_orientation",
                new String[] {"time", "orientation"},
                new String[] {
                        String.valueOf(System.currentTimeMillis() - viewStartTime),
                        orientationName(orientation)});

        ShouApplication.logEventWithParams(getContext(),"video_play_status",
                new String[] {"rotation", "failed", "buffer"},
                new String[] {String.valueOf(rotationCount), String.valueOf(errorCount), String.valueOf(bufferCount)});

        releasePlayer();
    }

    /**
     * Views are made visible or gone only when each fade finishes. A hide fade also takes the
     * replay button away, and a show fade keeps it hidden while buffering or offline.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == controlsShowAnimation) {
                mControllers.setVisibility(View.VISIBLE);
                // Keep replay hidden while buffering or offline
                if (state == PlaybackState.BUFFERING || state == PlaybackState.OFFLINE) {
                    mRePlay.setVisibility(View.GONE);
                }
            } else if (animation == controlsHideAnimation) {
                mControllers.setVisibility(View.GONE);
                mRePlay.setVisibility(View.GONE);
            } else if (animation == infoShowAnimation) {
                mInfoPanel.setVisibility(View.VISIBLE);
            } else if (animation == infoHideAnimation) {
                mInfoPanel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.verbose("VideoPlayerFragment", "LoadingChanged=" + isLoading);
    }

    /**
     * Converts ExoPlayer's numeric states into PlaybackState and renders them. Every buffering
     * callback raises bufferCount, and the ready state becomes PLAYING or PAUSED according to
     * playWhenReady. For an unmatched value, state stays as it was but is rendered again.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case 2:
                bufferCount ++;

                state = PlaybackState.BUFFERING;
                text += "buffering";
                break;
            case 4:
                state = PlaybackState.END;
                text += "ended";
                break;
            case 1:
                state = PlaybackState.IDLE;
                text += "idle";
                break;
            case 3:
                state = playWhenReady ? PlaybackState.PLAYING : PlaybackState.PAUSED;
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        Logger.verbose("VideoPlayerFragment", "%s", text);
        onStateChanged(state);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing
    }

    /**
     * Each error bumps the failure count and shows the error state, from which the replay button
     * rebuilds playback for the same uri.
     */
    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException e) {
        errorCount ++;

        Logger.errorWithThrowable("VideoPlayerFragment", e);
        state = PlaybackState.ERROR;
        onStateChanged(state);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Stores the reported frame size and relayouts right away; unappliedRotationDegrees and the
     * pixel aspect ratio are not used, so rotation comes only from videoRotation.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        Logger.verbose("VideoPlayerFragment", "%s", "onVideoSizeChanged");
        videoWidth = width;
        videoHeight = height;
        applyVideoSize();
    }

    /**
     * The first rendered frame fixes startOffset and retries the duration lookup for streams that
     * had none during buffering.
     */
    @Override
    public void onRenderedFirstFrame() {
        Logger.verbose("VideoPlayerFragment", "onRenderedFirstFrame");
        updateStartOffset();
        updateDuration();
    }

    /**
     * Runs once per fragment because of the -1 sentinel. Live casts count from cast.created_at
     * through TimeUtils.elapsedSince, and all others start at 0.
     */
    private void updateStartOffset() {
        if (startOffset == -1) {
            if (isLive()) {
                startOffset = TimeUtils.elapsedSince(createdAt);
            } else {
                startOffset = 0;
            }
        }
    }

    /**
     * Creates a new sheet each time, sized by computeSheetHeight. Each item opens its follow-up
     * sheet or dialog, then the more sheet is dismissed with state loss allowed.
     */
    private void showMoreMenu() {
        moreFragment = MoreBottomFragment.newInstance(cast, cast.is_private,
                computeSheetHeight());
        moreFragment.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.avatar:
                        User u = (User)v.getTag();
                        showUserSheet(u);
                        break;
                    case R.id.menu_share:
                        showShareDialog();
                        break;
                    case R.id.menu_report:
                        showReportDialog();
                        break;
                    case R.id.menu_quality:
                        showQualityDialog();
                        break;
                }

                moreFragment.dismissAllowingStateLoss();
            }
        });
        moreFragment.show(getFragmentManager(), "more");
    }

    @Override
    public void onMoreClicked() {
        showMoreMenu();
    }

    /**
     * Returns the screen space left along the long axis after the video at its aspect ratio, minus
     * the status bar on phones. For example, a 1280x720 cast on a 1080x1920 portrait phone gives
     * ratio 1.777..., then 1920 - 607.5 - statusBarHeight, truncated to int.
     */
    private int computeSheetHeight() {
        float ratio;
        if (cast.video_width > cast.video_height) {
            ratio = cast.video_width * 1.0f / cast.video_height;
        } else {
            ratio = cast.video_height *1.0f / cast.video_width;
        }

        if (SystemUtils.isTablet(getContext())) {
            if (isLandscape()) {
                return (int) (DeviceInfo.getScreenSize(getContext()).x -
                        DeviceInfo.getScreenSize(getContext()).y / ratio);
            } else {
                return (int) (DeviceInfo.getScreenSize(getContext()).y -
                        DeviceInfo.getScreenSize(getContext()).x / ratio);
            }
        } else {
            if (isLandscape()) {
                return (int) (DeviceInfo.getScreenSize(getContext()).x -
                        DeviceInfo.getScreenSize(getContext()).y / ratio - StatusBarUtils.getStatusBarHeight(getContext()));
            } else {
                return (int) (DeviceInfo.getScreenSize(getContext()).y -
                        DeviceInfo.getScreenSize(getContext()).x / ratio - StatusBarUtils.getStatusBarHeight(getContext()));
            }
        }
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void showUserSheet(User u) {
        bottomFragment = BottomFragment.newInstanceForUser(u);

        // Shown 300 ms later, and only if the fragment is still resumed at that moment; otherwise
        // the user sheet is dropped without being shown.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    bottomFragment.show(getChildFragmentManager(),
                            "BottomFragment");
                }
            }
        }, 300);
    }

    private com.cocosw.bottomsheet.BottomSheet reportDialog;

    /**
     * The sheet is built once and reused. Each menu id maps to a report reason sent for cast.id
     * and to the type logged as an event; an id outside the list sends and logs nothing.
     */
    private void showReportDialog() {
        if (reportDialog == null) {
            reportDialog = new com.cocosw.bottomsheet.BottomSheet.Builder(getActivity(), R.style.Theme_Shou_BottomSheet)
                    .sheet(R.menu.video_report)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Observable<String> report = null;
                            String type = null;
                            switch (which) {
                                case R.id.sexual:
                                    report = castApi.report(cast.id, new Report("sexual"));
                                    type = "sexual";
                                    break;
                                case R.id.violent:
                                    report = castApi.report(cast.id, new Report("violent"));
                                    type = "violent";
                                    break;
                                case R.id.hateful:
                                    report = castApi.report(cast.id, new Report("hateful"));
                                    type = "hateful";
                                    break;
                                case R.id.harmful:
                                    report = castApi.report(cast.id,
                                            new Report("HARMFUL"));
                                    type = "HARMFUL";
                                    break;
                                case R.id.playback:
                                    report = castApi.report(cast.id,
                                            new Report("playback"));
                                    type = "playback";
                                    break;
                                case R.id.misleading:
                                    report = castApi.report(cast.id, new Report("misleading"));
                                    type = "misleading";
                                    break;
                            }

                            if (type != null) {
                                ShouApplication.logEventWithString(getContext(), "video_report", "type", type);
                            }

                            if (report != null) {
                                // bindToLifecycle ties the request to this fragment's lifecycle,
                                // so the toast callbacks are not delivered once that binding ends
                                // it.
                                report.compose(bindToLifecycle()).subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String o) throws Exception {
                                        Toasty.info(
                                                getActivity(),
                                                getString(R.string.video_report_suceess)).show();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        Toasty.info(
                                                getActivity(),
                                                getString(R.string.video_report_suceess)).show();
                                        ErrorHandler.handle(throwable);
                                    }
                                });
                            }
                        }
                    }).build();
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    reportDialog.show();
                }
            }
        }, 300);
    }

    private com.cocosw.bottomsheet.BottomSheet qualityDialog;

    /**
     * Fired when the quality dialog applies a change; it logs and resets the play counters so
     * later counts belong to the new quality.
     */
    private VideoQualityDialog.QualityListener qualityListener = new VideoQualityDialog.QualityListener() {
        @Override
        public void onChanged() {
            reportPlayStatus();
        }
    };

    /**
     * Needs a live player and mapped track info; without them nothing is shown. The dialog is
     * built from trackSelector's current mapping and shown 300 ms later if still resumed.
     */
    private void showQualityDialog() {
        if (player != null) {
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                // index ends as the last i for which player.getRendererType(i) returns 2, and stays
                // 0 if none match.
                int index = 0;
                for (int i = 0; i < trackInfo.length; i++) {
                    if (player.getRendererType(i) == 2) {
                        index = i;
                    }
                }

                // The dialog is built only once per player, so later calls reuse the first index
                // and track info.
                if (qualityDialog == null) {
                    qualityDialog =
                            new VideoQualityDialog(trackSelector, qualityListener).buildDialog(
                                    getActivity(),
                                    trackSelector.getCurrentMappedTrackInfo(), index);
                }

                if (qualityDialog != null) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                qualityDialog.show();
                            }
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Trims the cached friends list to its first 20 entries, replacing the field, before passing
     * it to the share sheet with a message built from the cast title and link.
     */
    private void showShareDialog() {
        if (cast != null) {
            if (friends != null && friends.size() > 20) {
                ArrayList<User> temp = new ArrayList<>();
                for (int i = 0; i < 20; i++) {
                    temp.add(friends.get(i));
                }
                friends = temp;
            }

            final ShareBottomFragment shareFragment = ShareBottomFragment.newInstance(
                    getString(R.string.activity_video_player_share, cast.title,
                    getString(R.string.cast_link, cast.token)), cast.id, "casts", friends);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        shareFragment.show(getFragmentManager(), "ShareBottomFragment");
                    }
                }
            }, 300);
            ((ProfileActivity)activity).onSlideShown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing until a frame size is known, so layoutVideo never receives a zero width from
     * here.
     */
    public void applyVideoSize() {
        if (videoWidth != 0 && videoHeight != 0) {
            layoutVideo(videoWidth, videoHeight);
        }
    }

    /**
     * Fits the video inside the current TextureView size, keeping its aspect ratio, centred, as a
     * scale and translate on the view's transform. For example, a 1280x720 video in a 1080x1920
     * view gives rate 0.5625, wd 1080, hd 607, a translation of 0 by 656.5, and scales of 1 by
     * about 0.316.
     */
    private void layoutVideo(int videoWidth, int videoHeight) {
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();

        float sx, sy, ws, hs, wd, hd;
        // The height-to-width ratio decides the fit: the video fills the width when the view is
        // taller than that ratio allows, and fills the height otherwise.
        double rate = (double) videoHeight / videoWidth;

        if (viewHeight > (int) (viewWidth * rate)) {
            wd = viewWidth;
            hd = (int) (rate * viewWidth);
        } else {
            wd = (int) (viewHeight / rate);
            hd = viewHeight;
        }

        sx = (viewWidth - wd) / 2.0f;
        sy = (viewHeight - hd) / 2.0f;

        ws = wd / viewWidth;
        hs = hd / viewHeight;

        Matrix matrix = new Matrix();
        mTextureView.getTransform(matrix);
        //为初始matrix设置缩放和平移变换
        //缩放的支点为（0， 0），画布即当前view
        matrix.setScale(ws, hs);
        matrix.postTranslate(sx, sy);
        mTextureView.setTransform(matrix);

        // For quarter turns, the whole view is scaled by hd/wd so that the rotated picture still
        // fits; in the example above that is 607/1080, about 0.562. The view rotation is applied
        // last.
        if (videoRotation == 90 || videoRotation == 270) {
            mTextureView.setScaleX(hd / wd);
            mTextureView.setScaleY(hd / wd);
        } else {
            mTextureView.setScaleX(1);
            mTextureView.setScaleY(1);
        }
        mTextureView.setRotation(videoRotation);
    }

    /**
     * Moves the rotation one quarter turn clockwise and wraps from 270 back to 0; any other stored
     * value is left unchanged, and the layout is redone either way.
     */
    private void rotateVideo() {
        switch (videoRotation) {
            case 0:
                videoRotation = 90;
                break;
            case 90:
                videoRotation = 180;
                break;
            case 180:
                videoRotation = 270;
                break;
            case 270:
                videoRotation = 0;
                break;
        }
        layoutVideo(videoWidth, videoHeight);
    }

    /**
     * DefaultDataSourceFactory sends http and https URIs to the OkHttp factory below and handles
     * local schemes itself; both report transfers to the shared bandwidth meter.
     */
    DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(getContext(), bandwidthMeter,
                createHttpDataSourceFactory(bandwidthMeter));
    }

    com.google.android.exoplayer2.upstream.HttpDataSource.Factory createHttpDataSourceFactory(
            DefaultBandwidthMeter bandwidthMeter) {
        // The interceptor is set to Level.NONE, so it logs nothing unless that level is raised.
        okhttp3.logging.HttpLoggingInterceptor loggingInterceptor = new okhttp3.logging.HttpLoggingInterceptor();
        loggingInterceptor.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.NONE);
        // Connect and read each time out after 10 seconds, which surfaces a stalled stream as a
        // player error.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addNetworkInterceptor(loggingInterceptor)
                .build();
        return new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(
                client, userAgent, bandwidthMeter);
    }

    /**
     * Sends the rotation, failure and buffer counts as one event and then zeroes them; it is
     * called on replay after END and on quality changes.
     */
    private void reportPlayStatus() {
        ShouApplication.logEventWithParams(getContext(), "video_play_status",
                new String[] {"rotation", "failed", "buffer"},
                new String[] {String.valueOf(rotationCount), String.valueOf(errorCount), String.valueOf(bufferCount)});

        rotationCount = 0;
        bufferCount = 0;
        errorCount = 0;
    }
}
