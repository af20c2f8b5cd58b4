/*
 * Plays one live or on-demand cast in a TextureView and drives its overlay controls. showVideo
 * stores the cast, user and action string, then preparePlayer builds a MediaPlayer with
 * PlayerAnalytics attached; its surface comes from the texture at once or later from
 * onSurfaceTextureAvailable. Player callbacks map numeric states onto PlaybackState, and
 * updatePlaybackState turns each one into visibility changes, progress timer starts or player
 * release. A Timer and a PlayerHandler bring progress ticks and the delayed hiding of the controls
 * back to the fragment, while releasePlayer saves the position so the next preparePlayer resumes
 * there. The more menu opens share, quality and report sheets, each built once and reused.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.a.s;
import com.google.android.exoplayer.util.Util;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Report;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.event.EventBus;
import com.zenmelix.shou.event.MessageChangedEvent;
import com.zenmelix.shou.event.PlaybackEvent;
import com.zenmelix.shou.player.MediaPlayer;
import com.zenmelix.shou.player.MediaSource;
import com.zenmelix.shou.player.PlayerAnalytics;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.otto.Subscribe;

import e.f_2;

import io.vec.util.DeviceUtil;
import io.vec.util.ImageUtil;
import io.vec.util.Logger;
import io.vec.util.PermissionUtil;
import io.vec.util.TimeUtil;
import io.vec.util.ToastUtil;
import io.vec.util.VolleyHelper;
import io.vec.util.WeakHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.shou.android.R;

public class VideoPlayerFragment extends BaseFragment
                                 implements TextureView.SurfaceTextureListener, View.OnClickListener,
                                            MediaPlayer.PlayerListener {

    private static final String TAG = "VideoPlayerFragment";

    private static final String ARG_URI                    = "uri";

    private static final int MSG_UPDATE_PROGRESS = 1000;
    private static final int MSG_HIDE_CONTROLS                 = 1001;

    /**
     * Delay in milliseconds before a sent MSG_HIDE_CONTROLS hides the overlay.
     */
    private static final int KEEP_CONTROLS_SHOW_TIME = 3 * 1000;

    /**
     * Player callbacks and user actions set state to one of these. updatePlaybackState acts on
     * UNKNOWN, PREPARING, BUFFERING, PLAYING, END, ERROR and OFFLINE. IDLE and PAUSED only change
     * what togglePlayback, the replay button and the touch handler do.
     */
    public enum PlaybackState {
        UNKNOWN,
        IDLE,
        PREPARING,
        BUFFERING,
        PLAYING,
        PAUSED,
        END,
        ERROR,
        OFFLINE
    }

    private static class PlayerHandler extends WeakHandler<VideoPlayerFragment> {

        public PlayerHandler(VideoPlayerFragment reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerFragment fragment = getReference();
            // getReference can come back null, and isAdded is checked as well, so a message that
            // arrives after the fragment has left its activity touches no views.
            if (fragment != null && fragment.isAdded()) {
                fragment.handleMessage2(msg);
            }
        }
    }

    @Bind(R.id.video_view) TextureView mTextureView;
    @Bind(R.id.panel)      View        mWholePanel;
    @Bind(R.id.controllers) View       mControllers;
    @Bind(R.id.info_panel) View        mInfoPanel;
    @Bind(R.id.loading) View           mLoading;
    @Bind(R.id.seek_bar) SeekBar       mSeekBar;
    @Bind(R.id.title) TextView         mTitleView;
    @Bind(R.id.start_text) TextView    mStartText;
    @Bind(R.id.end_text) TextView      mEndText;
    @Bind(R.id.play_replay) ImageView  mRePlay;
    @Bind(R.id.error) TextView         mErrorText;
    @Bind(R.id.live) ImageView         mLiveView;
    @Bind(R.id.rotate) ImageView       mRotateView;
    @Bind(R.id.show_msg) ImageButton   mShowMsgView;
    @Bind(R.id.more) ImageView         mMoreView;
    @Bind(R.id.fullscreen) ImageButton mFullscreenBtn;
    @Bind(R.id.video_thumbnail) NetworkImageView
                                       mThumbnailView;
    @Bind(R.id.direct_msg) ImageView   mDirectMsg;

    /**
     * Starts from the arguments in onCreate and is replaced by cast.video_url in showVideo. Empty
     * means there is nothing to play yet.
     */
    private String uri;
    /**
     * Only the two exact strings tested by isLive and isVod mean anything. It stays null until
     * showVideo runs.
     */
    private String action;
    /**
     * reportSheet, qualitySheet and moreFragment are built on first use and then reused, so
     * options fixed at build time stay for later openings.
     */
    private com.cocosw.bottomsheet.c_2 reportSheet;
    private com.cocosw.bottomsheet.c_2 qualitySheet;
    private MoreBottomFragment moreFragment;

    private Cast cast;
    private User user;

    /**
     * Read from the player. A value of zero or below counts as unknown, and updateDuration tries
     * again on each BUFFERING.
     */
    private long duration;
    /**
     * Written by releasePlayer. preparePlayer seeks a new non-live player to it, so playback
     * continues where the released player stopped.
     */
    private long resumePosition;
    private PlaybackState state;
    private Timer progressTimer;
    /**
     * showControls sets this to true and hideControls sets it to false, and the touch handler
     * calls hideControls when it is true.
     */
    private boolean controlsHidden;

    private PlayerHandler handler;

    private MediaPlayer player;
    private PlayerAnalytics playerAnalytics;

    private Animation slideInTopAnim;
    private Animation slideOutTopAnim;
    private Animation slideInBottomAnim;
    private Animation slideOutBottomAnim;

    /**
     * True from creating a player, or from onPlayerError, until preparePlayer calls prepare. So
     * prepare runs once for each new player and once again after each error.
     */
    private boolean pendingPrepare;

    private Activity activity;

    private ImageLoader imageLoader;
    private String createdAt;

    private CastAPI castApi;
    private f_2 subscription
            = e.h.d_2.a();

    /**
     * While true, onPause pauses instead of releasing the player. shareVideo sets it and
     * onActivityResult with request code 100 clears it.
     */
    private boolean sharing = false;

    /**
     * Last size from onVideoSizeChanged, kept so that rotation and layout changes can redo the
     * transform. 0 means no size has been reported yet.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Degrees applied to the texture view. It starts from cast.video_rotation and rotateVideo
     * moves it through 0, 90, 180 and 270.
     */
    private int rotation = 0;

    /**
     * Copy of the configuration orientation, set in onCreateView and onConfigurationChanged. Most
     * layout choices compare it with ORIENTATION_LANDSCAPE.
     */
    private int orientation = 0;

    /**
     * Set by onMsgChanged and never cleared in this class. It is one of the three conditions in
     * canShowMessages.
     */
    private boolean msgChanged;

    /**
     * -1 means not yet set. The first BUFFERING state fixes it, and updateProgress adds it to the
     * position shown in mStartText.
     */
    private long startOffset = -1;


    public static VideoPlayerFragment newInstance(Uri argUri) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        // A null Uri is stored as an empty string, which onActivityCreated treats as having no
        // video yet.
        args.putString(ARG_URI, argUri == null ? "" : argUri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance rather than per view, so the handler and the API
        // client last through view recreation.
        handler = new PlayerHandler(this);
        castApi = new CastAPI(getActivity());
        if (getArguments() != null) {
            uri = getArguments().getString(ARG_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        ButterKnife.bind(this, view);
        orientation = getResources().getConfiguration().orientation;
        // initViews passes imageLoader to the thumbnail, so this must be set before that call.
        imageLoader = VolleyHelper.getInstance(getActivity().getApplicationContext()).getImageLoader();

        initViews();
        updateFullscreenButton();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscription.b();
        // Releasing here also saves resumePosition, stops analytics and cancels the progress
        // timer.
        releasePlayer();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hardware volume keys then adjust the media stream while this activity is in front.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // With no uri the spinner shows and state becomes UNKNOWN, which blocks touch toggling
        // until a real state arrives.
        if (TextUtils.isEmpty(uri)) {
            // no uri, UI prepare playing.
            mLoading.setVisibility(View.VISIBLE);
            state = PlaybackState.UNKNOWN;
        }

        setupListeners();
    }

    /**
     * Writes to bound views, so it must run after onCreateView. Calling it again keeps an existing
     * player, because preparePlayer only builds one when player is null.
     */
    public void showVideo(String action, Cast cast, User user) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWholePanel.setFitsSystemWindows(true);
            mControllers.setFitsSystemWindows(true);
        }
        this.cast = cast;
        this.user = user;
        uri = cast.video_url;
        this.action = action;
        this.rotation = cast.video_rotation;
        createdAt = cast.created_at;
        mTitleView.setText(TextUtils.isEmpty(cast.title) ? user.username : cast.title);
        // Runs after action is assigned, so the live or vod branch and the tracked event match
        // this cast.
        reportPlaybackType();
        preparePlayer();
        // Applies whatever state is current, for example UNKNOWN from onActivityCreated or ERROR
        // when togglePlayback calls this again.
        updatePlaybackState(state);
    }

    /**
     * Shows a still cover image for the user in place of video: the texture, spinner, more and
     * rotate views are hidden and the info panel is shown. With direct true the direct-message
     * button is hidden.
     */
    public void showCover(User user, boolean direct) {
        String url = user.cover.medium_url;
        this.user = user;
        if (!TextUtils.isEmpty(url)) {
            Bitmap temp = ImageUtil.cache.get(url);
            // A cached bitmap is shown at once, and setImageUrl still hands the URL to the loader
            // either way.
            if (temp != null) {
                mThumbnailView.setImageBitmap(temp);
                mThumbnailView.setImageUrl(url, imageLoader);
            } else {
                mThumbnailView.setImageUrl(url, imageLoader);
            }
        }
        mLoading.setVisibility(View.GONE);
        mTextureView.setVisibility(View.GONE);
        mInfoPanel.setVisibility(View.VISIBLE);
        mMoreView.setVisibility(View.GONE);
        mRotateView.setVisibility(View.GONE);
        if (direct) {
            mDirectMsg.setVisibility(View.GONE);
        } else {
            mDirectMsg.setVisibility(View.VISIBLE);
        }
    }

    private void preparePlayer() {
        // A player is only built when none exists. After releasePlayer the next call creates a
        // fresh one, seeked to the saved position.
        if (player == null) {
            String userAgent = Util.getUserAgent(getActivity(), "Shou");
            player = new MediaPlayer(
                    new MediaSource(getActivity(), userAgent, uri));
            player.addPlayerListener(this);
            // Live casts skip the seek, so only on-demand playback resumes at resumePosition.
            if (!isLive()) {
                player.seekTo(resumePosition);
            }
            pendingPrepare = true;

            this.playerAnalytics = new PlayerAnalytics(activity);
            this.playerAnalytics.start();
            // Analytics listens to both player and renderer events of this player, and
            // releasePlayer stops it together with the player.
            this.player.addPlayerListener(this.playerAnalytics);
            this.player.addRendererListener(this.playerAnalytics);
        }
        if (this.pendingPrepare) {
            this.player.prepare();
            this.pendingPrepare = false;
        }
        // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface and
        // starts playback later.
        if (mTextureView.getSurfaceTexture() != null) {
            this.player.setSurface(new Surface(mTextureView.getSurfaceTexture()));
            startIfSurfaceValid();
        }
    }

    private void startIfSurfaceValid() {
        // play is only called on a valid surface; otherwise the player stays prepared without
        // playing.
        if (player.getSurface().isValid()) {
            player.play();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An existing player that is not playing goes through togglePlayback, so the result
        // depends on state: PAUSED resumes, END replays, ERROR reloads, and any other state
        // releases it.
        if (player != null && !player.isPlaying()) {
            togglePlayback();
        } else if (!TextUtils.isEmpty(this.uri) && !TextUtils.isEmpty(action)) {
            showVideo(action, this.cast, this.user);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.player != null) {
            // Only a playing player is touched. While sharing it is paused so it can resume;
            // otherwise it is released, saving its position.
            if (this.player.isPlaying()) {
                if (sharing) {
                    togglePlayback();
                } else {
                    releasePlayer();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Kept for PlayerAnalytics, event tracking and the ProfileActivity cast in shareVideo.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Drops a pending hide so that hideControls does not run after the fragment has left its
        // activity.
        handler.removeMessages(MSG_HIDE_CONTROLS);
        super.onDetach();
    }

    private void releasePlayer() {
        if (this.player != null) {
            // Saved before release so the next preparePlayer can seek to it.
            this.resumePosition = this.player.getPosition();
            this.player.release();
            this.player = null;
            if (this.playerAnalytics != null) {
                this.playerAnalytics.stop();
                this.playerAnalytics = null;
            }
        }
        // Runs even when there is no player, so a timer started earlier is stopped as well.
        cancelProgressTimer();
    }

    public void hideSystemUi() {
        View view = getActivity().getWindow().getDecorView();
        // IMMERSIVE is added only when a navigation bar exists. The other flags hide the status
        // and navigation bars and let the layout extend beneath them.
        view.setSystemUiVisibility((PermissionUtil.hasNavigationBar() ?
                View.SYSTEM_UI_FLAG_IMMERSIVE : 0)
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    public void setImmersive(boolean enabled) {
        View view = getActivity().getWindow().getDecorView();
        int visibility = 0;
        if (enabled) {
            // Only layout flags are set, so the bars stay visible while the content lays out
            // behind them, as when the info panel slides in.
            visibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            // Leaving immersive mode cancels any pending hide and clears the panel padding, then
            // sets visibility to 0, which shows the bars again.
            handler.removeMessages(MSG_HIDE_CONTROLS);
            mWholePanel.setPadding(0, 0, 0, 0);
            mControllers.setPadding(0, 0, 0, 0);
        }
        view.setSystemUiVisibility(visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // Only a live or vod action changes system UI. With any other action only the button, live
        // controls and transform are refreshed.
        if (isLive() || isVod()) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mWholePanel.setFitsSystemWindows(true);
                mControllers.setFitsSystemWindows(true);
                hideSystemUi();
            } else {
                setImmersive(false);
            }
        }
        updateFullscreenButton();
        updateLiveControls();
        // The view has not yet been laid out at its new size, so the transform is redone on a
        // later layout pass.
        waitForLayout();
    }

    private void updateLiveControls() {
        // Live casts swap the live badge and start time for the message button only when
        // canShowMessages holds. On-demand casts are not changed here.
        if (isLive()) {
            if (canShowMessages()) {
                mLiveView.setVisibility(View.GONE);
                mStartText.setVisibility(View.GONE);
                mShowMsgView.setVisibility(View.VISIBLE);
            } else {
                mLiveView.setVisibility(View.VISIBLE);
                mStartText.setVisibility(View.VISIBLE);
                mShowMsgView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onMsgChanged(MessageChangedEvent event) {
        this.msgChanged = true;
        updateLiveControls();
    }

    public void waitForLayout() {
        // Waits 50 ms before adding the listener, then applies the transform on the next global
        // layout with the view's new width and height.
        mTextureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextureView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Skipped until onVideoSizeChanged has reported a size, which also
                                // keeps applyTextureTransform from dividing by a zero width.
                                if (videoWidth != 0 && videoHeight != 0) {
                                    applyTextureTransform(videoWidth, videoHeight);
                                }
                                // The listener removes itself, so each waitForLayout call applies
                                // the transform at most once.
                                mTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );
            }
        }, 50);
    }

    private void initViews() {
        mTextureView.setSurfaceTextureListener(this);
        // Index 0 of getCompoundDrawables is the left drawable. Auto-mirroring flips it in
        // right-to-left layouts.
        Drawable leftDrawable = mTitleView.getCompoundDrawables()[0];
        if (leftDrawable != null) {
            DrawableCompat.setAutoMirrored(leftDrawable, true);
        }
        mTitleView.setOnClickListener(this);
        mLoading.setVisibility(View.GONE);
        mRotateView.setOnClickListener(this);
        mShowMsgView.setOnClickListener(this);
        mDirectMsg.setOnClickListener(this);

        // action is only set by showVideo, so a call before it takes the vod branch.
        reportPlaybackType();
        mFullscreenBtn.setOnClickListener(this);
        mMoreView.setOnClickListener(this);
        slideInBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        // All four animations share animationListener, which tells them apart by object identity.
        slideInBottomAnim.setAnimationListener(animationListener);

        slideOutBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
        slideOutBottomAnim.setAnimationListener(animationListener);

        slideInTopAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        slideInTopAnim.setAnimationListener(animationListener);

        slideOutTopAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        slideOutTopAnim.setAnimationListener(animationListener);

        // The thumbnail comes from the activity intent's "url" extra. Without it a black
        // placeholder is used.
        String url = getActivity().getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            Bitmap temp = ImageUtil.cache.get(url);
            if (temp != null) {
                mThumbnailView.setImageBitmap(temp);
                mThumbnailView.setImageUrl(url, imageLoader);
            } else {
                mThumbnailView.setImageUrl(url, imageLoader);
            }
        } else {
            mThumbnailView.setDefaultImageResId(R.drawable.cast_placeholder_black);
        }

        // Shared-element transitions match views by this name, so the thumbnail can animate in
        // from a view with the same name.
        ViewCompat.setTransitionName(mThumbnailView, "TransitionName");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.direct_msg: {
                // user is whoever was stored last by showVideo or showCover. For ids "b" (own
                // account) and "a", the id becomes "ba", and it is the same from either side.
                String userId2 = user.id;
                UserAPI userApi = new UserAPI(getContext());
                String userId1 = userApi.getAccount().id;

                // conversation id joins both user ids, the greater one first
                String messageId
                        = userId1.compareTo(userId2) > 0 ? userId1 + userId2 : (userId2 + userId1);
                MessageDetailsActivity.start(getActivity(),
                        userId2, user.username, messageId);
                break;
            }
            case R.id.more: {
                showMoreMenu();
                break;
            }
            case R.id.rotate: {
                handler.removeMessages(MSG_HIDE_CONTROLS);
                // Tapping rotate restarts the three-second hide delay, so the controls stay
                // visible while the user rotates.
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, KEEP_CONTROLS_SHOW_TIME);
                rotateVideo();
                break;
            }
            case R.id.fullscreen: {
                // Passes the current orientation, so each tap requests the other one.
                setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE);
                break;
            }
            case R.id.show_msg: {
                toggleMessages();
                break;
            }
            default:
                break;
        }
    }

    /**
     * isLandscape describes the current orientation: true requests portrait and false requests
     * landscape.
     */
    private void setOrientation(boolean isLandscape) {
        if (isLandscape) {
            // set portrait
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // set landscape
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void updateFullscreenButton() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mFullscreenBtn.setSelected(true);
        } else {
            mFullscreenBtn.setSelected(false);
        }
    }

    /**
     * Live playback hides the end time and seek bar and shows the live badge. On-demand playback
     * changes no views here, only tracks the event.
     */
    private void reportPlaybackType() {
        if (isLive()) {
            mEndText.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mLiveView.setVisibility(View.VISIBLE);
            ShouApplication.trackEvent(this.activity, "Detect report", "Video playback type", "Video playback live");
        } else {
            ShouApplication.trackEvent(this.activity, "Detect report", "Video playback type", "Video playback vod");
        }
    }

    private boolean isLive() {
        // Exact string match. A null or any other action is neither live nor vod.
        return "com.ox7.shou.action.video.live".equals(action);
    }

    private boolean isVod() {
        return "com.ox7.shou.action.video.vod".equals(action);
    }

    /**
     * All three must hold: a tablet, landscape orientation, and at least one MessageChangedEvent
     * received.
     */
    private boolean canShowMessages() {
        return DeviceUtil.isTablet(getContext())
                && orientation == Configuration.ORIENTATION_LANDSCAPE
                && msgChanged;
    }

    private void handleMessage2(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_PROGRESS:
                // A tick queued just before releasePlayer can still arrive, so a null player is
                // skipped.
                if (player != null) {
                    updateProgress(player.getPosition(), duration);
                }
                break;
            case MSG_HIDE_CONTROLS:
                hideControls();
                break;
            default:
                break;
        }
    }

    public void showThumbnail() {
        if (isAdded()) {
            mThumbnailView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackState(PlaybackState playbackState) {
        // Does not assign state itself. Callers set state first and then pass it here.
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
                updateDuration();
                // Fixed only once per fragment: 0 for on-demand, and TimeUtil.parseTime(createdAt)
                // for live, which updateProgress adds to every position.
                if (startOffset == -1) {
                    if (isLive()) {
                        startOffset = TimeUtil.parseTime(createdAt);
                    } else {
                        startOffset = 0;
                    }
                }
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                mRePlay.setVisibility(View.GONE);
                mErrorText.setVisibility(View.GONE);
                break;
            case PLAYING:
                mThumbnailView.setVisibility(View.GONE);
                mLoading.setVisibility(View.GONE);
                // Restarts the timer, so repeated PLAYING callbacks never leave two timers
                // running.
                startProgressTimer();
                break;
            case END:
                // A pending hide is removed so the replay button and end message stay on screen.
                handler.removeMessages(MSG_HIDE_CONTROLS);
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
                handler.removeMessages(MSG_HIDE_CONTROLS);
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
                // OFFLINE also releases the player, so a later showVideo or replay click has to
                // build a new one.
                releasePlayer();
                break;
            default:
                break;
        }
    }

    private void updateDuration() {
        // Only fetched while still unknown. Once positive it is kept, and the end text and seek
        // bar maximum are set from it in milliseconds.
        if (player != null && duration <= 0) {
            duration = player.getDuration();
            if (duration > 0) {
                mEndText.setText(TimeUtil.formatTime(duration));
                mSeekBar.setMax((int)duration);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        mWholePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            // In landscape on a live cast, every touch posts PlaybackEvent(-1), even in the states
            // that are consumed below.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && isLive()) {
                EventBus.getInstance().post(new PlaybackEvent(-1));
            }
                // In these states the touch is consumed without showing or hiding controls.
                // BUFFERING, PLAYING and PAUSED fall through.
                if (state == PlaybackState.UNKNOWN
                        || state == PlaybackState.IDLE
                        || state == PlaybackState.END
                        || state == PlaybackState.PREPARING
                        || state == PlaybackState.ERROR
                        || state == PlaybackState.OFFLINE) {
                    return true;
                }
                handler.removeMessages(MSG_HIDE_CONTROLS);
                // Controls toggle on each touch, and the three-second hide is only scheduled when
                // they are being shown.
                if (controlsHidden) {
                    hideControls();
                } else {
                    showControls();
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, KEEP_CONTROLS_SHOW_TIME);
                }
                // Returning false leaves the touch for other handlers.
                return false;
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (player != null) {
                    mStartText.setText(TimeUtil.formatTime(progress));

                    int currentBufferPercentage = player.getBufferedPercentage();
                    // Buffered percentage is scaled to the seek bar range: with a maximum of
                    // 120000 and 25 percent buffered, the secondary progress is 30000.
                    int secondaryProgress = currentBufferPercentage
                            * mSeekBar.getMax() / 100;
                    mSeekBar.setSecondaryProgress(secondaryProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer so periodic progress updates do not move the thumb during a
                // drag, and keeps the controls visible.
                cancelProgressTimer();
                handler.removeMessages(MSG_HIDE_CONTROLS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // actual progress
                    player.seekTo(seekBar.getProgress());
                    // After the seek, the controls hide again three seconds later.
                    handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, KEEP_CONTROLS_SHOW_TIME);
                }
            }
        });

        mRePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no player, or one in IDLE, the button prepares playback; otherwise it goes
                // through togglePlayback.
                if (player != null && state != PlaybackState.IDLE) {
                    togglePlayback();
                } else {
                    preparePlayer();
                }
            }
        });
    }

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // When the info panel starts sliding in during landscape, layout flags are set so the
            // panel can appear over the bars.
            if (animation == slideInTopAnim && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setImmersive(true);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == slideInBottomAnim) {
                mControllers.setVisibility(View.VISIBLE);
                // BUFFERING and OFFLINE keep the replay button hidden even after the controls
                // finish sliding in.
                if (state == PlaybackState.BUFFERING || state == PlaybackState.OFFLINE) {
                    mRePlay.setVisibility(View.GONE);
                }
            } else if (animation == slideOutBottomAnim) {
                mControllers.setVisibility(View.GONE);
                mRePlay.setVisibility(View.GONE);
            } else if (animation == slideInTopAnim) {
                mInfoPanel.setVisibility(View.VISIBLE);
            } else if (animation == slideOutTopAnim) {
                mInfoPanel.setVisibility(View.GONE);
                // In landscape, the bars are hidden again once the info panel has slid out.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hideSystemUi();
                }
            }
        }
    };

    private void togglePlayback() {
        // state must have been set before this is called. Each case changes the player, state,
        // timer and hide message together, so they stay in step.
        switch (state) {
            case PLAYING:
                this.player.pause();
                this.state = PlaybackState.PAUSED;
                cancelProgressTimer();
                handler.removeMessages(MSG_HIDE_CONTROLS);
                break;
            case PAUSED:
                this.player.play();
                this.state = PlaybackState.PLAYING;
                startProgressTimer();
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, KEEP_CONTROLS_SHOW_TIME);
                break;
            case END:
                replay();
                startProgressTimer();
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, KEEP_CONTROLS_SHOW_TIME);
                break;
            case ERROR:
                showVideo(action, cast, user);
                break;
            // Any other state, such as BUFFERING or PREPARING, releases the player, which saves
            // its position.
            default:
                releasePlayer();
                break;
        }
    }

    private void replay() {
        // state is set to PLAYING directly rather than waiting for a player callback.
        player.play();
        player.seekTo(0);
        state = PlaybackState.PLAYING;
    }

    private void updateProgress(long position, long duration) {
        mSeekBar.setProgress((int) position);
        // The maximum is reset on every tick from the duration passed in, keeping the bar in step
        // with the player.
        mSeekBar.setMax((int) duration);
        // Start text shows startOffset plus position, for example 0 + 65000 for on-demand
        // playback.
        mStartText.setText(TimeUtil.formatTime(startOffset + position));
        mEndText.setText(TimeUtil.formatTime(duration));
    }

    private void showControls() {
        // The flag is set before both slide-in animations start; animationListener makes the views
        // visible when they end.
        controlsHidden = true;
        mControllers.startAnimation(slideInBottomAnim);
        mInfoPanel.startAnimation(slideInTopAnim);
    }

    private void hideControls() {
        controlsHidden = false;
        mControllers.startAnimation(slideOutBottomAnim);
        mInfoPanel.startAnimation(slideOutTopAnim);
    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    private void startProgressTimer() {
        // A cancelled Timer cannot schedule again, so a new one is created each time.
        cancelProgressTimer();
        progressTimer = new Timer();
        // First tick after 100 ms, then one per second.
        progressTimer.scheduleAtFixedRate(new ProgressTimerTask(), 100, 1000);
    }

    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs tasks on its own thread, so the view update is passed to the handler
            // instead of being done here.
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        // player state codes: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended
        switch (playbackState) {
            case 3:
                state = PlaybackState.BUFFERING;
                text += "buffering";
                break;
            case 5:
                state = PlaybackState.END;
                text += "ended";
                break;
            case 1:
                state = PlaybackState.IDLE;
                text += "idle";
                break;
            case 2:
                state = PlaybackState.PREPARING;
                text += "preparing";
                break;
            case 4:
                state = PlaybackState.PLAYING;
                text += "ready";
                break;
            default:
                text += "unknown";
                break;
        }
        Logger.d(TAG, "%s", text);
        // Codes outside 1 to 5 leave state unchanged, and that unchanged state is applied again.
        updatePlaybackState(state);
    }

    /**
     * Every error sets pendingPrepare and shows the error state, so the next preparePlayer calls
     * prepare again on the same player.
     */
    @Override
    public void onPlayerError(Exception e) {
        Logger.e(TAG, e);
        pendingPrepare = true;
        state = PlaybackState.ERROR;
        updatePlaybackState(state);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Sizes are kept for rotateVideo and waitForLayout, which redo the transform later.
        videoWidth = width;
        videoHeight = height;
        applyTextureTransform(width, height);
    }

    private void showMoreMenu() {
        // Built once, so later opens reuse the user and is_private values of the first cast.
        if (moreFragment == null) {
            moreFragment = MoreBottomFragment.newInstance(user, cast.is_private);
            moreFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    // For private casts the position is shifted by one, so the first row maps to
                    // quality and case 0 (share) is never reached.
                    position = cast.is_private ? position + 1 : position;
                    switch (position) {
                        case 0:
                            shareVideo();
                            break;
                        case 1:
                            showQualityMenu();
                            break;
                        case 2:
                            showReportMenu();
                            break;
                        default:
                            break;

                    }
                    // Dismissed after any row, including positions that match no case.
                    moreFragment.dismiss();
                }
            });
        }
        moreFragment.show(getFragmentManager(), "more");
    }

    private void showReportMenu() {
        if (reportSheet == null) {
            // The click's position is compared with menu item ids, so each case is an id from
            // R.menu.video_report.
            reportSheet = new com.cocosw.bottomsheet.c_2.a_2(getActivity(), R.style.Theme_Shou_BottomSheet).a(R.menu.video_report).a(new DialogInterface.OnClickListener()  {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    e.e_2 callback = new e.e_2<String>() {
                        @Override
                        public void a() {
                            // Do nothing.
                        }

                        @Override
                        public void a(String result) {
                            ToastUtil.show(getActivity(), 0,
                                    getResources().getString(R.string.video_report_suceess),
                                    0);
                        }

                        @Override
                        public void a(Throwable e) {
                            ToastUtil.show(getActivity(), 0,
                                    getResources().getString(R.string.video_report_suceess),
                                    0);
                        }
                    };
                    e.a_2<String> apiRequest = null;
                    switch (position) {
                        case R.id.sexual :
                            apiRequest = castApi.report(cast.id, new Report("sexual"));
                            break;
                        case R.id.violent :
                            apiRequest = castApi.report(cast.id, new Report("violent"));
                            break;
                        case R.id.hateful :
                            apiRequest = castApi.report(cast.id, new Report("hateful"));
                            break;
                        case R.id.harmful :
                            apiRequest = castApi.report(cast.id, new Report("HARMFUL"));
                            break;
                        case R.id.misleading :
                            apiRequest = castApi.report(cast.id, new Report("misleading"));
                            break;
                        case R.id.playback :
                            apiRequest = castApi.report(cast.id, new Report("playback"));
                            break;
                        default:
                            // An unknown id leaves apiRequest null and no request is sent.
                            break;
                    }
                    if (apiRequest != null) {
                        // Each report replaces the subscription field that onDestroyView calls b()
                        // on.
                        subscription = e.a.a.a_2.a(VideoPlayerFragment.this, apiRequest).b(callback);
                    }
                }
            }).a();
        }
        reportSheet.show();
    }

    private void showQualityMenu() {
        if (player != null) {
            // Renderer index 0 is used for listing, reading formats and selecting tracks. With no
            // tracks the menu does not open.
            int trackCount = player.getTrackCount(0);
            if (trackCount == 0) {
                return;
            }
            if (qualitySheet == null) {
                com.cocosw.bottomsheet.c_2.a_2 builder
                        = new com.cocosw.bottomsheet.c_2.a_2(getActivity(), R.style.Theme_Shou_BottomSheet);
                List<Pair<s, Integer>> fixedList = new ArrayList<>();
                for (int i = 0; i < trackCount; i++) {
                    s format = player.getTrackFormat(0, i);
                    // Tracks whose g flag is set get the auto label; all others go into fixedList
                    // with their index.
                    if (format.g) {
                        builder.a(i, R.string.video_quality_auto);
                    } else {
                        fixedList.add(Pair.create(format, i));
                    }
                }
                // One fixed track is labelled source. Two are ranked by their c values, and three
                // or more fixed tracks get no label.
                if (fixedList.size() == 1) {
                    builder.a(fixedList.get(0).second, R.string.video_quality_source);
                } else if (fixedList.size() == 2) {
                    int bitrate0 = fixedList.get(0).first.c;
                    int bitrate1 = fixedList.get(1).first.c;
                    // For c values 800000 and 2000000, the second track becomes source and the
                    // first becomes low. Equal values take the else branch, so the second track is
                    // source.
                    if (bitrate0 > bitrate1) {
                        builder.a(fixedList.get(0).second, R.string.video_quality_source);
                        builder.a(fixedList.get(1).second, R.string.video_quality_low);
                    } else {
                        builder.a(fixedList.get(1).second, R.string.video_quality_source);
                        builder.a(fixedList.get(0).second, R.string.video_quality_low);
                    }
                }
                qualitySheet = builder.a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {
                                if (player != null) {
                                    // Each label was added with its track index i, and the clicked
                                    // position goes straight to selectTrack on renderer 0.
                                    player.selectTrack(0, position);
                                }
                            }
                        }).a();
            }
            qualitySheet.show();
        }
    }

    private void shareVideo() {
        if (cast != null) {
            // Requires the host activity to be a ProfileActivity, because of the cast two lines
            // below.
            ShareBottomFragment.newInstance(getString(R.string.activity_video_player_share,
                    cast.title, getString(R.string.cast_link, cast.token)), cast.id)
                    .show(getFragmentManager(), "ShareBottomFragment");
            ((ProfileActivity)activity).unregisterLayoutListener();
            // Makes onPause pause rather than release the player while the share sheet is open.
            sharing = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 clears sharing. Other results leave it set.
        if (requestCode == 100) {
            sharing = false;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // With no player yet, nothing happens here; preparePlayer attaches the texture later,
        // since it checks getSurfaceTexture.
        if (this.player != null) {
            this.player.setSurface(new Surface(surfaceTexture));
            startIfSurfaceValid();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        // Do nothing.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (this.player != null) {
            // The player lets go of the surface before the texture goes away.
            this.player.clearSurface();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Do nothing.
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio, then centres it. For a
     * 1080x1920 view and 1280x720 video, the ratio is 0.5625, 1920 > 607, so the video fills
     * 1080x607 with a top offset of 656.5. For a 1920x1080 view and 720x1280 video, the ratio is
     * about 1.778 and the video fills 607x1080 with a left offset of 656.5.
     */
    private void applyTextureTransform(int videoWidth, int videoHeight) {
        int width = mTextureView.getWidth();
        int height = mTextureView.getHeight();
        double ratio = (double)videoHeight / videoWidth;
        float scaleX, scaleY;
        if (height > (int)(width * ratio)) {
            scaleX = width;
            scaleY = (int)(ratio * width);
        } else {
            scaleX = (int)(height / ratio);
            scaleY = height;
        }
        // Calculate offsets for centering.
        float offsetLeft = (width - scaleX) / 2;
        // The offsets are float, because scaleY and scaleX are float, so halves such as 656.5 are
        // kept.
        float offsetTop = (height - scaleY) / 2;

        Matrix m = new Matrix();
        mTextureView.getTransform(m);
        // setScale replaces what getTransform read, so the matrix depends only on the sizes
        // computed here.
        m.setScale(scaleX / width, scaleY / height);
        m.postTranslate(offsetLeft, offsetTop);
        mTextureView.setTransform(m);

        // At 90 or 270 degrees the view is rotated, so it is scaled by scaleY / scaleX, for
        // example 607 / 1080 ≈ 0.562. Other angles reset the scale to 1.
        if (rotation == 90 || rotation == 270) {
            mTextureView.setScaleX(scaleY / scaleX);
            mTextureView.setScaleY(scaleY / scaleX);
        } else {
            mTextureView.setScaleX(1f);
            mTextureView.setScaleY(1f);
        }
        mTextureView.setRotation(rotation);
    }

    private void rotateVideo() {
        // Steps 0, 90, 180, 270 and back to 0. Any other value from cast.video_rotation stays as
        // it is.
        switch (rotation) {
            case 0:
                this.rotation = 90;
                break;
            case 90:
                this.rotation = 180;
                break;
            case 180:
                this.rotation = 270;
                break;
            case 270:
                this.rotation = 0;
                break;
            default:
                break;
        }
        // Redone with the last reported size, even while no size has been reported.
        applyTextureTransform(videoWidth, videoHeight);
    }

    private void toggleMessages() {
        // Posts a PlaybackEvent with no argument; a landscape live touch posts PlaybackEvent(-1)
        // instead.
        EventBus.getInstance().post(new PlaybackEvent());
    }
}
