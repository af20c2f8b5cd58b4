/*
 * Shows one user's profile above a video player that plays their live or recorded cast, with a
 * chat page that exists only while the cast is live. onCreate reads the intent extras and sizes
 * the player, then wires the listeners. It then loads either a cast by token or a user by id. The
 * load callbacks fill the header, build the profile and message fragments and the pager adapter,
 * set isLive, and start playback or show user info. The page listener updates currentPage and
 * swaps the header controls. While the activity is resumed, a keyboard popup reports the keyboard
 * height, which lifts the message container above the keyboard.
 */
package tv.shou.android.ui.profile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.HttpException;

import tv.shou.android.R;
import tv.shou.android.events.MomentEvent;
import tv.shou.android.events.NotificationEvent;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.MessageAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Notification;
import tv.shou.android.api.model.ShareCast;
import tv.shou.android.api.model.ShareMoment;
import tv.shou.android.api.model.User;
import tv.shou.android.base.EventBusActivity;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.menu.ShareBottomFragment;
import tv.shou.android.ui.msg.MsgListFragment;
import tv.shou.android.ui.profile.settings.ProfileSettingsActivity;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.widget.CustomViewPager;
import tv.shou.android.widget.FollowButton;
import tv.shou.android.widget.popup.KeyboardHeightListener;
import tv.shou.android.widget.popup.KeyboardPopupWindow;

public class ProfileActivity extends EventBusActivity implements SwipeRefreshLayout.OnRefreshListener,
    ShareBottomFragment.ShareResultListener, MsgListFragment.DonatePanelListener, KeyboardHeightListener {
    /**
     * Callback for the two "more" buttons; the load callbacks register the video player fragment
     * as the implementation.
     */
    public interface MoreClickListener {
        void onMoreClicked();
    }

    /**
     * Created in setupListeners and shown after layout. Its listener is attached in onResume,
     * removed in onPause, and the popup is closed in onDestroy.
     */
    private KeyboardPopupWindow keyboardPopupWindow;
    private final static String EXTRA_VIDEO_THUMBNAIL_URL = "url";
    private final static String EXTRA_USER_ID = "userId";
    /**
     * Extra holding a cast token; when it is non-null, loadByToken loads that cast instead of the
     * user.
     */
    private final static String EXTRA_LIVE_CHAT_ID = "token";
    public final static String EXTRA_VIEW_WIDTH = "viewWidth";
    public final static String EXTRA_VIEW_HEIGHT = "viewHeight";
    /**
     * Video size in pixels, read in initData so the player can be sized before any network result;
     * 0 means unknown and keeps the 16:9 default.
     */
    public final static String EXTRA_VIDEO_WIDTH = "videoWidth";
    public final static String EXTRA_VIDEO_HEIGHT = "videoHeight";
    /**
     * Passed to VideoPlayerFragment.newInstance; defaults to -1 when absent.
     */
    public final static String EXTRA_FEED_INDEX = "feedIndex";

    @BindView(R.id.profile_header)
    View mProfileHeader;
    @BindView(R.id.container)
    RelativeLayout mRoot;
    @BindView(android.R.id.icon)
    SimpleDraweeView mIcon;
    @BindView(android.R.id.title)
    TextView mDisplayName;
    @BindView(R.id.display_name)
    TextView mUserName;
    @BindView(R.id.likes)
    TextView mLikes;
    @BindView(R.id.viewers)
    TextView mViewers;
    @BindView(R.id.not_found_video_panel)
    View mNotFoundVideoPanel;
    @BindView(R.id.view_pager)
    CustomViewPager mViewPager;
    @BindView(R.id.not_found_video_view)
    View mNotFoundVideoView;
    @BindView(R.id.player)
    FrameLayout mPlayerLayout;
    @BindView(R.id.loading)
    View mLoading;
    @BindView(R.id.retry_btn)
    TextView mRetry;
    @BindView(R.id.iv_setting)
    View mSettings;
    @BindView(R.id.profile_follow_btn)
    FollowButton mFollowButton;
    @BindView(R.id.forum)
    ImageButton mForum;
    @BindView(R.id.msg_container)
    View mMsgContainer;
    @BindView(R.id.verified)
    View mVerifiedView;

    /**
     * Comes from the intent, but loadCast overwrites it with the cast owner's id.
     */
    private String userId;
    private String token;
    private UserAPI userApi;
    /**
     * Both stay null until a load callback succeeds.
     */
    private User user;
    private Cast cast;
    private VideoPlayerFragment videoPlayerFragment;
    private ProfileFragment profileFragment;
    private MsgListFragment msgListFragment;
    private ProfilePagerAdapter pagerAdapter;
    /**
     * True when the loaded cast has stage 1. ProfilePagerAdapter.getCount reads it, so it decides
     * whether the message page exists.
     */
    private boolean isLive;
    /**
     * Set only by loadCast's non-live branch; updateFullscreen resizes the player only when isLive
     * or isVod is true.
     */
    private boolean isVod;
    /**
     * Page index kept by the page listener: 0 is the profile page, 1 is the message page.
     */
    private int currentPage;
    /**
     * Its key_watch_live flag is true while a live cast is shown, and is reset to false in
     * onDestroy.
     */
    private KeyValueStore watchLiveStore;
    /**
     * Shorter side of the screen in pixels; every player-height formula scales against it.
     */
    private int screenSize;
    private int playerHeight;
    /**
     * Last keyboard height measured, stored in the "keyboard" preferences; it defaults to 300dp
     * when nothing is stored.
     */
    private int keyboardHeight;
    private CastAPI castApi;
    private MoreClickListener moreListener;
    private MessageAPI messageApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ButterKnife.bind(this);

        // The order matters: initData sets token, userId and playerHeight before setupListeners
        // applies that height and adds the player fragment, which loadContent's callbacks then
        // drive.
        initData();

        setupListeners();

        loadContent();
    }

    private void initData() {
        getWindow().setSharedElementEnterTransition(
            DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                ScalingUtils.ScaleType.CENTER_CROP));

        getWindow().setSharedElementEnterTransition(
            DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                ScalingUtils.ScaleType.CENTER_CROP));

        // A worked example: a 1080x1920 portrait screen gives screenSize 1080 and a default
        // playerHeight of 1080*9/16 = 607.
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        int screenWidth = DeviceInfo.getScreenSize(this).x;
        int screenHeight = DeviceInfo.getScreenSize(this).y;

        userApi = new UserAPI();
        castApi = new CastAPI();
        messageApi = new MessageAPI();
        token = getIntent().getStringExtra(EXTRA_LIVE_CHAT_ID);
        userId = getIntent().getStringExtra(EXTRA_USER_ID);
        watchLiveStore = new KeyValueStore();
        // Reading this value ahead of any keyboard event gives the message layout a starting size.
        keyboardHeight = getSharedPreferences("keyboard", MODE_PRIVATE)
            .getInt("keyboard", DisplayUtils.dpToPx((float) 300));

        int videoWidth = getIntent().getIntExtra(EXTRA_VIDEO_WIDTH, 0);
        int videoHeight = getIntent().getIntExtra(EXTRA_VIDEO_HEIGHT, 0);

        // Using the shorter side keeps the player from exceeding the screen width in both
        // orientations.
        if (screenWidth < screenHeight) {
            // Portrait
            screenSize = screenWidth;
            playerHeight = screenWidth * 9 / 16;
        } else {
            // Landscape
            screenSize = screenHeight;
            playerHeight = screenHeight * 9 / 16;
        }

        // Both dimensions must be non-zero; otherwise the 16:9 default stays.
        if (videoWidth != 0 && videoHeight != 0) {
            computePlayerHeight(videoWidth, videoHeight);
        }
    }

    /**
     * Scales the shorter video side over the longer one by screenSize, so the result never exceeds
     * screenSize. For example, 720x1280 with screenSize 1080 gives 720/1280*1080 = 607; 1920x1080
     * also gives 607; a square video gives 1080.
     */
    private void computePlayerHeight(int videoWidth, int videoHeight) {
        int height = 0;
        if (videoHeight > videoWidth) {
            height = (int) (videoWidth * 1.0f / videoHeight * screenSize);
        } else {
            height = (int) (videoHeight * 1.0f / videoWidth * screenSize);
        }

        // A zero result, for instance from a very thin video rounded down, keeps the earlier
        // default.
        if (height > 0) {
            playerHeight = height;
        }
    }

    private void setupListeners() {
        keyboardPopupWindow = new KeyboardPopupWindow(this);
        // post defers show() until the view queue runs, after mRoot is attached and laid out.
        mRoot.post(new Runnable() {
            @Override
            public void run() {
                keyboardPopupWindow.show();
            }
        });

        // The header switches with the page. The profile page hides the settings or follow button,
        // shows the forum button and hides the chat keyboard. The message page does the reverse
        // and rebinds the follow state for the current user.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Page selected
            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                if (currentPage == 0) {
                    // isMe picks which control belongs to the viewer's own profile: the settings
                    // button for their own profile, the follow button for everyone else's.
                    if (userId != null && userApi.isMe(userId)) {
                        mSettings.setVisibility(View.GONE);
                    } else {
                        mFollowButton.setVisibility(View.GONE);
                    }
                    mForum.setVisibility(View.VISIBLE);
                    if (msgListFragment != null) {
                        msgListFragment.hideKeyboard();
                    }

                    if (user != null) {
                        mUserName.setText(user.username);
                    }
                    mUserName.setVisibility(View.VISIBLE);
                    mLikes.setVisibility(View.GONE);
                    mViewers.setVisibility(View.GONE);
                } else {
                    mForum.setVisibility(View.GONE);
                    if (userId != null && userApi.isMe(userId)) {
                        mSettings.setVisibility(View.VISIBLE);
                    } else {
                        mFollowButton.setVisibility(View.VISIBLE);
                        // Rebinding here means the follow state reflects the user loaded most
                        // recently.
                        mFollowButton.bindFollowing(user, userApi, ProfileActivity.this);
                    }
                    mUserName.setVisibility(View.GONE);
                    mLikes.setVisibility(View.VISIBLE);
                    mViewers.setVisibility(View.VISIBLE);
                }
            }
        });

        // Applies the default or intent-derived height right away; updatePlayerHeight may change
        // it once the cast arrives.
        applyPlayerHeight();

        mFollowButton.setVisibility(View.GONE);
        // The forum button and the avatar each flip between the two pages with a smooth scroll;
        // with a single page, setCurrentItem(1) has nowhere to go.
        mForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == 0) {
                    mViewPager.setCurrentItem(1, true);
                } else {
                    mViewPager.setCurrentItem(0, true);
                }
            }
        });
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == 0) {
                    mViewPager.setCurrentItem(1, true);
                } else {
                    mViewPager.setCurrentItem(0, true);
                }
            }
        });
        // The fragment starts without a cast; a load callback later calls startPlayback or
        // showInfo on it.
        videoPlayerFragment = VideoPlayerFragment.newInstance(null,
            getIntent().getIntExtra(EXTRA_FEED_INDEX, -1));
        if (!videoPlayerFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.player, videoPlayerFragment).commit();
        }

        mRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the panels to the loading state before requesting again through the same
                // token-or-user choice.
                mLoading.setVisibility(View.VISIBLE);
                setLoadState(true);
                loadByToken();
            }
        });

        mSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileSettingsActivity.start(ProfileActivity.this, 0);
            }
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fullscreen sizing is skipped in Nougat-or-later multi-window mode and while finishing;
        // the version check runs first, so isInMultiWindowMode is only called where it exists.
        if ((!SystemUtils.isAtLeastNougat() || !isInMultiWindowMode()) && !isFinishing()) {
            updateFullscreen();
        }
    }

    private void updateFullscreen() {
        // Acts only outside multi-window and only once a cast is playing. On large layouts the
        // player fills its parent; elsewhere it goes back to playerHeight.
        if (!SystemUtils.isInMultiWindow(this) && (isLive || isVod)) {
            if (SystemUtils.isInMultiWindow(this)) {
                setPlayerFullHeight(true);
            } else if (SystemUtils.isLargeLayout(this)) {
                setPlayerFullHeight(true);
            } else {
                setPlayerFullHeight(false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Uses the same short-over-long ratio as computePlayerHeight, but from the cast's dimensions,
     * and re-lays out only when the height changes. A 1280x720 cast with screenSize 1080 gives
     * 607. Zero dimensions make a float NaN or 0, which the cast to int turns into 0, so the
     * result is ignored.
     */
    private void updatePlayerHeight(Cast cast) {
        int height = 0;
        if (cast.video_height > cast.video_width) {
            height = (int) (cast.video_width * 1.0f / cast.video_height * screenSize);
        } else {
            height = (int) (cast.video_height * 1.0f / cast.video_width * screenSize);
        }

        if (height > 0 && playerHeight != height) {
            playerHeight = height;
            applyPlayerHeight();
        }
    }

    /**
     * Writes playerHeight into the existing layout params and reassigns them so the layout is
     * requested again.
     */
    private void applyPlayerHeight() {
        ViewGroup.LayoutParams params = mPlayerLayout.getLayoutParams();
        params.height = playerHeight;
        mPlayerLayout.setLayoutParams(params);
    }

    /**
     * The settings button shows only when isMe matches the id and the message page is current.
     */
    private void loadContent() {
        loadByToken();
        if (userId != null && userApi.isMe(userId) && currentPage == 1) {
            mSettings.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A token takes priority: it loads one specific cast, and the user comes from that cast.
     */
    private void loadByToken() {
        if (token != null) {
            loadCast(token);
        } else {
            loadUser(userId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the live flag so other code does not see a live stream being watched after this
        // screen is gone.
        watchLiveStore.putBoolean("key_watch_live", false);
        keyboardPopupWindow.close();
    }

    @SuppressLint("NewApi")
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        if (height > DisplayUtils.dpToPx((float) 50)) {
            if ((!SystemUtils.isAtLeastNougat() || !isInMultiWindowMode())) {
                if (height != keyboardHeight) {
                    getSharedPreferences("keyboard", MODE_PRIVATE).edit()
                        .putInt("keyboard", height).apply();
                    keyboardHeight = height;
                }
                if (msgListFragment != null) {
                    msgListFragment.hideDonatePanel();
                }
                updateMsgMargin(true, height);
                if (msgListFragment != null) {
                    msgListFragment.scrollToBottom();
                }
            }
        } else if (height == 0) {
            if (!SystemUtils.isAtLeastNougat() || !isInMultiWindowMode()) {
                updateMsgMargin(false, 0);
                if (msgListFragment != null) {
                    msgListFragment.scrollToBottom();
                }
            }
        }
    }

    /**
     * When the keyboard or the donate panel is open, an anchor of 0 leaves no BELOW rule, so the
     * container is detached from the player and given a bottom margin. For example, a keyboard of
     * 800px puts the container 800px above the bottom. Otherwise the container sits below the
     * player with no margin.
     */
    private void updateMsgMargin(boolean fullHeight, int margin) {
        boolean donatePanelShown = false;
        if (msgListFragment != null) {
            donatePanelShown = msgListFragment.isDonatePanelShown();
        }
        if (fullHeight || donatePanelShown) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMsgContainer
                .getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            params.setMargins(0, 0, 0, margin);
            mMsgContainer.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMsgContainer
                .getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.player);
            params.setMargins(0, 0, 0, 0);
            mMsgContainer.setLayoutParams(params);
        }
    }

    /**
     * MATCH_PARENT makes the player fill its parent; false restores the computed playerHeight.
     */
    private void setPlayerFullHeight(boolean isFullHeight) {
        ViewGroup.LayoutParams params = mPlayerLayout.getLayoutParams();
        if (isFullHeight) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.height = playerHeight;
        }
        mPlayerLayout.setLayoutParams(params);
    }

    /**
     * Built only after both fragments exist, so getItem never hands back a null fragment.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        private boolean showMsgOnly = false;

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Fragment shown on the given page
        @Override
        public Fragment getItem(int position) {
            // With showMsgOnly false, page 0 is the profile and any other page is the message
            // list.
            return showMsgOnly ? msgListFragment : position == 0 ? profileFragment : msgListFragment;
        }

        // The message page only exists while the user is live
        @Override
        public int getCount() {
            return isLive ? 2 : 1;
        }
    }

    private void loadCast(String token) {
        // The subscription is tied to the activity lifecycle through bindToLifecycle, so callbacks
        // stop once the activity is done.
        castApi.show(token)
            .compose(bindToLifecycle())
            .subscribe(new Consumer<Cast>() {
                @Override
                public void accept(Cast cast) throws Exception {
                    handleCast(cast);
                }

                // Copies the cast, its user and the user id into fields, then fills the header. It
                // builds both fragments and the adapter, then starts live or VOD playback. Finally
                // it sizes the player, sets the counts, keeps the screen on and hides the loading
                // view. Any exception is printed and the remaining steps are skipped, so the
                // loading view stays visible.
                public void handleCast(Cast cast) {
                    try {
                        user = cast.user;
                        userId = user.id;
                        ProfileActivity.this.cast = cast;

                        bindUser(user);

                        // Keeps only the first 20 top followers. With 35 followers, indices 0 to
                        // 19 are copied into a new list that replaces the old one.
                        if (user.top_followers.size() > 20) {
                            ArrayList<User> users = new ArrayList<User>();
                            for (int i = 0; i < 20; i++) {
                                users.add(user.top_followers.get(i));
                            }
                            user.top_followers = users;
                        }
                        profileFragment = ProfileFragment
                            .newInstance(user, user.top_followers, user.apps);
                        msgListFragment = MsgListFragment
                            .newInstance(user, "tv.shou.android.action.no.header", cast);
                        msgListFragment.setDonatePanelListener(ProfileActivity.this);
                        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());

                        // This must be set before setAdapter, because the adapter's getCount reads
                        // it to report one or two pages.
                        isLive = cast.stage == 1;
                        mViewPager.setAdapter(pagerAdapter);
                        if (isLive) {
                            watchLiveStore.putBoolean("key_watch_live", true);
                            mForum.setVisibility(View.VISIBLE);
                            mFollowButton.setVisibility(View.GONE);
                            // Only launches that use the live action open straight onto the
                            // message page; others stay on the profile.
                            if (TextUtils.equals(getIntent().getAction(),
                                "com.ox7.shou.action.video.live")) {
                                mViewPager.setCurrentItem(1, false);
                            }
                            videoPlayerFragment.startPlayback(
                                "com.ox7.shou.action.video.live", cast, user);
                        } else {
                            watchLiveStore.putBoolean("key_watch_live", false);
                            // For a recorded cast the header starts in its page-1 layout: the
                            // username is hidden and the likes and viewer counts are shown.
                            isVod = true;
                            videoPlayerFragment.startPlayback("com.ox7.shou.action.video.vod",
                                cast, user);
                            mFollowButton.bindFollowing(user, userApi, ProfileActivity.this);
                            mUserName.setVisibility(View.GONE);
                            mLikes.setVisibility(View.VISIBLE);
                            mViewers.setVisibility(View.VISIBLE);
                        }

                        // The player fragment becomes the MoreClickListener, so the "more" buttons
                        // reach it from now on.
                        setPlayerListener(videoPlayerFragment);

                        updatePlayerHeight(ProfileActivity.this.cast);

                        updateCounts(ProfileActivity.this.cast.views_count,
                            ProfileActivity.this.cast.likes_count);

                        // The screen stays on while a cast plays in this window.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        updateFullscreen();
                        mLoading.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

                // A 429 response hides the header and pager and shows the not-found panel with the
                // deleted-video message. setLoadState(false) then runs for every error, including
                // 429, and shows the network-error message and the retry button.
                public void handleError(Throwable throwable) {
                    if (throwable instanceof HttpException) {
                        HttpException e = (HttpException) throwable;
                        if (e.code() == 429) {
                            videoPlayerFragment.showError(R.string.toast_video_deleted);
                            mLoading.setVisibility(View.GONE);
                            mProfileHeader.setVisibility(View.GONE);
                            mViewPager.setVisibility(View.GONE);
                            mNotFoundVideoPanel.setVisibility(View.VISIBLE);
                            mNotFoundVideoView.setVisibility(View.VISIBLE);
                        }
                    }
                    ErrorHandler.handle(throwable);
                    setLoadState(false);
                }
            });
    }

    /**
     * Loads the profile by id; the user's current cast, which may be null, becomes the cast field.
     * The player starts only when that cast has stage 1. Otherwise the viewer gets settings or a
     * follow button, and the player shows the user's info.
     */
    private void loadUser(final String userId) {
        userApi.show(userId)
            .compose(bindToLifecycle())
            .subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) throws Exception {
                    handleUser(user);
                }

                public void handleUser(User user) {
                    ProfileActivity.this.user = user;
                    cast = user.cast;
                    bindUser(user);

                    profileFragment = ProfileFragment
                        .newInstance(user, user.top_followers, user.apps);
                    msgListFragment = MsgListFragment
                        .newInstance(user, "tv.shou.android.action.no.header", user.cast);
                    msgListFragment.setDonatePanelListener(ProfileActivity.this);
                    pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());

                    // A null cast counts as not live, so the pager gets one page.
                    isLive = user.cast != null && user.cast.stage == 1;
                    mViewPager.setAdapter(pagerAdapter);
                    if (isLive) {
                        watchLiveStore.putBoolean("key_watch_live", true);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Unlike loadCast, the player is sized only for a live cast here;
                        // otherwise it keeps the initial height.
                        updatePlayerHeight(cast);
                        mForum.setVisibility(View.VISIBLE);
                        mFollowButton.setVisibility(View.GONE);
                        if (TextUtils.equals(getIntent().getAction(),
                            "com.ox7.shou.action.video.live")) {
                            mViewPager.setCurrentItem(1, false);
                        }
                        videoPlayerFragment
                            .startPlayback("com.ox7.shou.action.video.live", user.cast, user);
                        setPlayerListener(videoPlayerFragment);
                    } else {
                        watchLiveStore.putBoolean("key_watch_live", false);
                        if (ProfileActivity.this.userId != null && userApi
                            .isMe(ProfileActivity.this.userId)) {
                            mSettings.setVisibility(View.VISIBLE);
                        } else {
                            mFollowButton.bindFollowing(user, userApi, ProfileActivity.this);
                        }
                        // The second argument tells the player whether the profile belongs to the
                        // viewer.
                        videoPlayerFragment.showInfo(user, userApi.isMe(user.id));
                    }
                    updateFullscreen();
                    mLoading.setVisibility(View.GONE);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    handleError(throwable);
                }

                public void handleError(Throwable throwable) {
                    ErrorHandler.handle(throwable);
                    setLoadState(false);
                }
            });
    }

    @Subscribe
    public void onMomentEvent(MomentEvent event) {
        if (user.moments == null) return;
        if (TextUtils.equals(event.key, "remove")) {
            user.moments.remove(event.moment);
        } else {
            int indexOf = user.moments.indexOf(event.moment);
            if (indexOf != -1) {
                user.moments.get(indexOf).is_liked_by = event.moment.is_liked_by;
            }
        }
    }

    /**
     * true puts the player in its loading state and shows the header and pager; false shows the
     * error panel with the retry button.
     */
    private void setLoadState(boolean success) {
        if (success) {
            videoPlayerFragment.showLoading();
            mProfileHeader.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            mNotFoundVideoPanel.setVisibility(View.GONE);
            mRetry.setVisibility(View.GONE);
        } else {
            videoPlayerFragment.showError(R.string.activity_network_error);
            mLoading.setVisibility(View.GONE);
            mProfileHeader.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            mNotFoundVideoPanel.setVisibility(View.VISIBLE);
            mRetry.setVisibility(View.VISIBLE);
        }
    }

    private void bindUser(User user) {
        // The follow state is bound only while the button is visible; the page listener binds it
        // when page 1 appears.
        if (mFollowButton.getVisibility() == View.VISIBLE) {
            mFollowButton.bindFollowing(user, userApi, this);
        }
        mIcon.setImageURI(user.avatar.small_url);
        // The verified badge opens a fixed link from resources. The badge is only ever made
        // visible here, never hidden again.
        if (user.is_verified) {
            mVerifiedView.setVisibility(View.VISIBLE);
            mVerifiedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemUtils
                        .openUriDirect(ProfileActivity.this, getString(R.string.verified_link));
                }
            });
        }
        mDisplayName.setText(user.display_name);
        // An empty username leaves the label as it was.
        if (!TextUtils.isEmpty(user.username)) {
            mUserName.setText(user.username);
            mUserName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Likes of 0 or fewer hide the label. Views are raised to at least 1, so 0 views shows "1"; 5
     * likes shows "5".
     */
    private void updateCounts(long views, int likes) {
        if (likes > 0) {
            mLikes.setText(String.format(Locale.getDefault(), "%d", likes));
        } else {
            mLikes.setVisibility(View.GONE);
        }
        if (views <= 1) {
            views = 1;
        }
        mViewers.setText(String.format(Locale.getDefault(), "%d", views));
    }

    /**
     * Both slide callbacks do nothing.
     */
    public void onSlideShown() {
    }

    public void onSlideHidden() {
    }

    @Subscribe
    public void onNotification(NotificationEvent event) {
        Notification notification = event.notification;
        if (notification != null && TextUtils.equals(event.tag, userId)) {
            if (isLive) {
                if ("like".equals(notification.type) && mLikes != null) {
                    if (notification.likes_count > 0) {
                        mLikes.setText(
                            String.format(Locale.getDefault(), "%d", notification.likes_count));
                    } else {
                        mLikes.setVisibility(View.GONE);
                    }
                } else if ("view".equals(notification.type) && mViewers != null) {
                    mViewers.setText(String.format(Locale.getDefault(), "%d",
                        notification.views_count > 1 ? notification.views_count : 1));
                }
            }
        }
    }

    @Override
    public void onShareResult(Object result) {
        if (result instanceof ShareMoment) {
            ShareMoment moment = (ShareMoment) result;
            messageApi.shareMoment(moment)
                .compose(bindToLifecycle())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object moment) throws Exception {
                        Toasty
                            .info(ProfileActivity.this,
                                getString(R.string.activity_share_broadcast_share_success)).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        ErrorHandler.handle(throwable);
                    }
                });
        } else if (result instanceof ShareCast) {
            ShareCast cast = (ShareCast) result;
            messageApi.shareCast(cast)
                .compose(bindToLifecycle())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object cast) {
                        Toasty
                            .info(ProfileActivity.this,
                                getString(R.string.activity_share_broadcast_share_success)).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable throwable) {
                        ErrorHandler.handle(throwable);
                    }
                });
        }
    }

    @OnClick({R.id.iv_more, R.id.iv_more2})
    public void showMoreBottomFragment() {
        if (moreListener != null) {
            moreListener.onMoreClicked();
        }
    }

    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK and passes no fallback id.
     */
    public static void start(Context context, String userId) {
        startNewTask(context, userId, null);
    }

    /**
     * The live action makes a live load open straight onto the message page.
     */
    public static void startLive(Context context, String userId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.setAction("com.ox7.shou.action.video.live");
        context.startActivity(intent);
    }

    /**
     * The token makes loadByToken fetch that cast; the caller supplies the action.
     */
    public static void startWithToken(Context context, String userId, String token, String action) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_LIVE_CHAT_ID, token);
        context.startActivity(intent);
    }

    /**
     * Opens with a shared-element transition under the name "TransitionName", so the entering
     * layout needs a view with that same transition name. The source view's size is recorded in
     * the extras.
     */
    public static void startWithTransition(
        Activity activity, String userId, View view, String url, String action) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_VIDEO_THUMBNAIL_URL, url);

        intent.putExtra(EXTRA_VIEW_WIDTH, view.getWidth());
        intent.putExtra(EXTRA_VIEW_HEIGHT, view.getHeight());

        ActivityCompat.startActivity(activity, intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(view, "TransitionName")).toBundle());
    }

    /**
     * Passes the video size so initData can size the player before the cast loads. It always uses
     * the live action. When user is null no user id is sent, and the token load supplies it from
     * the cast.
     */
    public static final void startWithVideo(
        Activity activity, User user, String token, String url, View view, int width, int height,
        int feedIndex) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra(EXTRA_LIVE_CHAT_ID, token);
        if (user != null) {
            intent.putExtra(EXTRA_USER_ID, user.id);
            intent.putExtra(EXTRA_VIDEO_THUMBNAIL_URL, url);
        }
        intent.putExtra(EXTRA_VIDEO_WIDTH, width);
        intent.putExtra(EXTRA_VIDEO_HEIGHT, height);
        intent.putExtra(EXTRA_VIEW_WIDTH, view.getWidth());
        intent.putExtra(EXTRA_VIEW_HEIGHT, view.getHeight());
        intent.putExtra(EXTRA_FEED_INDEX, feedIndex);
        intent.setAction("com.ox7.shou.action.video.live");
        ActivityCompat.startActivity(activity, intent,
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(view, "TransitionName")).toBundle());
    }

    /**
     * Uses the fallback id only when userId is null.
     */
    public static void startOrFallback(Context context, String userId, String fallbackUserId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId != null ? userId : fallbackUserId);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as an application or
     * service.
     */
    public static void startNewTask(Context context, String userId, String fallbackUserId) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId != null ? userId : fallbackUserId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startNewTaskWithToken(
        Context context, String userId, String token, String action) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_LIVE_CHAT_ID, token);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Reloads the cast or the user
    @Override
    public void onRefresh() {
        // Makes the same token-first choice as loadByToken, but without calling setLoadState
        // first.
        if (token != null) {
            loadCast(token);
        } else {
            loadUser(userId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard listener is active only while this screen is in the foreground; onPause
        // removes it.
        keyboardPopupWindow.setKeyboardListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        keyboardPopupWindow.setKeyboardListener(null);
    }

    @Override
    public void onDonatePanelHidden() {
        // Closing the panel puts the message container back under the player, unless
        // updateMsgMargin still finds the panel shown.
        updateMsgMargin(false, 0);
    }

    @Override
    public void onDonatePanelShown() {
        // Detaches the container from the player with a zero margin, so the panel has room.
        updateMsgMargin(true, 0);
    }

    @Override
    public void onBackPressed() {
        // The message fragment handles back first, for example to close its own panels; the
        // activity closes only when it declines.
        if (msgListFragment == null || !msgListFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the fragment found by this tag, if one is present, before normal
        // handling.
        Fragment cashFragment =
            getSupportFragmentManager().findFragmentByTag("ShouCashFragmentTAG");
        if (cashFragment != null) {
            cashFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the target for the "more" buttons; the load callbacks pass the video player
     * fragment here.
     */
    public void setPlayerListener(MoreClickListener listener) {
        moreListener = listener;
    }
}
