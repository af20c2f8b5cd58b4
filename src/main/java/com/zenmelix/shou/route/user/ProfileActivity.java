/*
 * Shows a user's profile with a video player above a pager that holds the profile and, for a live
 * cast, a message list. onCreate binds the views, sizes the player from the screen's shorter side,
 * and loads either a cast by token or a user by id. The result fills the header, builds the
 * fragments, sets the page count and starts live or on-demand video or a cover. The load
 * callbacks, the page listener and the Otto event handlers all share isLive, cast, viewCount and
 * currentPage. A layout listener measures the keyboard to move the message container, and on
 * tablets in landscape the live messages sit beside the player.
 */
package com.zenmelix.shou.route.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.t;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.support.v4.widget.ab;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zenmelix.shou.ProfileFragment;
import com.zenmelix.shou.VideoPlayerFragment;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.MessageAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity2;
import com.zenmelix.shou.event.PlaybackEvent;
import com.zenmelix.shou.event.PresenceEvent;
import com.zenmelix.shou.event.ShareEvent;
import com.zenmelix.shou.msg.MsgListFragment;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import e.f_2;

import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;
import io.vec.util.PermissionUtil;
import io.vec.util.ToastUtil;
import io.vec.util.widget.BezelImageView;
import io.vec.util.widget.CustomViewPager;
import io.vec.util.widget.FollowButton;

import java.util.List;

import retrofit.RetrofitError;

import tv.shou.android.R;

/**
 * Listens to global layout on mRoot. setupViews and registerLayoutListener add the listener;
 * onBackPressed and unregisterLayoutListener remove it.
 */
public class ProfileActivity extends BaseActivity2 implements ab.a_2, ViewTreeObserver.OnGlobalLayoutListener {

	@Bind(R.id.container)
	View mRoot;
	@Bind(R.id.msg_container)
	View mMsgContainer;
	@Bind(android.R.id.icon)
	BezelImageView mIcon;
	@Bind(android.R.id.title)
	TextView mDisplayName;
	@Bind(R.id.display_name)
	TextView mUserName;

	@Bind(R.id.player)
	FrameLayout mPlayerLayout;
	@Bind(R.id.profile_follow_btn)
	FollowButton mFollowButton;

	@Bind(R.id.forum)
	ImageButton mForum;

	@Bind(R.id.view_pager)
	CustomViewPager mViewPager;
	@Bind(R.id.loading)
	View mLoading;
	@Bind(R.id.edit_profile_btn)
	TextView mEditBn;
	@Bind(R.id.error_container)
	View mErrorContainer;
	@Bind(R.id.retry_btn)
	TextView mRetry;

	private ProfilePagerAdapter pagerAdapter;

	private UserAPI userApi;
	private CastAPI castApi;

	private MessageAPI messageApi;

	/**
	 * Created once in setupViews and added to the player container; each load result is shown
	 * through it.
	 */
	private VideoPlayerFragment videoPlayer;
	private ProfileFragment profileFragment;
	/**
	 * Null until a load succeeds, so each use outside the load callbacks and the pager adapter is
	 * null-checked.
	 */
	private MsgListFragment msgListFragment;

	/**
	 * Cached from the configuration in initState and onConfigurationChanged; isLandscape reads
	 * only this copy.
	 */
	private int orientation;
	/**
	 * Page index last passed to the page listener: 0 is the profile page and 1 the message list.
	 */
	private int currentPage;
	/**
	 * Length of the screen's shorter side in pixels, the width the player is scaled against in
	 * both orientations.
	 */
	private int screenWidth;
	/**
	 * Player height in pixels whenever the player is not full screen. It starts at 9/16 of
	 * screenWidth, and adjustPlayerHeight replaces it once a cast's video size is known.
	 */
	private int playerHeight;

	/**
	 * Gap between root and content measured while no keyboard is open (under 220 px); it is
	 * subtracted to get keyboardHeight.
	 */
	private int baseHeightDiff = 0;
	/**
	 * Last measured keyboard height in pixels, passed to the message list as its emoji panel
	 * height.
	 */
	private int keyboardHeight = 0;

	/**
	 * Holds the handle returned by the most recent load or share request; onDestroy calls b() on
	 * this latest one.
	 */
	private f_2 subscription;
	private User user;
	private List<User> friends;
	private Cast cast;
	/**
	 * When non-null, loadProfile fetches the cast by this token instead of the user by userId.
	 */
	private String token;
	/**
	 * Read from the intent and overwritten with the cast owner's id after a token load. Presence
	 * events are matched against it, and it decides the owner-only controls.
	 */
	private String userId;
	/**
	 * True when the loaded cast has stage 1; it decides the page count and the live video path.
	 */
	private boolean isLive;
	/**
	 * Set only when a token load finds no live cast; together with isLive it makes orientation
	 * changes resize the player.
	 */
	private boolean isVod;

	/**
	 * Root height from the previous tablet landscape live layout pass, used to detect the keyboard
	 * closing.
	 */
	private int lastLayoutHeight;
	/**
	 * View total used for later updates: a load sets it to views_count + 1, and onViewerChanged
	 * increments it.
	 */
	private long viewCount = 1;
	/**
	 * Viewer count from the previous presence event for this user.
	 */
	private long lastViewerCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters. setupViews needs the bound views and the playerHeight from initState.
		// setupEditButton starts the load, which needs the APIs, token and userId from initState
		// and the player fragment from setupViews.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		ButterKnife.bind(this);
		initState();
		setupViews();
		setupEditButton();
	}

	private void initState() {
		orientation = getResources().getConfiguration().orientation;
		getWindow().setBackgroundDrawableResource(R.color.shou_white);
		int width = DeviceUtil.getScreenSize(this).x;
		int height = DeviceUtil.getScreenSize(this).y;
		// Uses the shorter side so the player gets the same size in either starting orientation.
		// For a 1080 x 1920 screen, either branch gives screenWidth 1080 and playerHeight 1080 * 9
		// / 16 = 607 (integer division).
		if (width < height) {
			screenWidth = width;
			playerHeight = width * 9 / 16;
		} else {
			screenWidth = height;
			playerHeight = height * 9 / 16;
		}
		userApi = new UserAPI(this);
		castApi = new CastAPI(this);
		messageApi = new MessageAPI(this);
		token = getIntent().getStringExtra("token");
		userId = getIntent().getStringExtra("userId");
	}

	private void setupViews() {
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void b(int i) {
				currentPage = i;
				if (currentPage == 0) {
					// The owner never sees the follow button and others never see the edit button,
					// so only the control shown to this viewer needs hiding.
					if (userId != null && userApi.isMe(userId)) {
						mEditBn.setVisibility(View.GONE);
					} else {
						mFollowButton.setVisibility(View.GONE);
					}
					mForum.setVisibility(View.VISIBLE);
					// In portrait the message list may still hold the keyboard, so leaving its
					// page closes it.
					if (!isLandscape() && msgListFragment != null) {
						msgListFragment.hideKeyboard();
					}
					if (user != null) {
						mUserName.setText(user.username);
					}
				} else {
					mForum.setVisibility(View.GONE);
					if (userId != null && userApi.isMe(userId)) {
						mEditBn.setVisibility(View.VISIBLE);
					} else {
						mFollowButton.setVisibility(View.VISIBLE);
						// Rebinding here gives the follow button the latest loaded user each time
						// page 1 is shown.
						mFollowButton.bind(user, userApi, ProfileActivity.this);
					}
					showStatistics(viewCount, cast != null ? cast.likes_count : 0);
				}
			}
		});

		// Applies the initial 9/16 height before any cast size is known.
		updatePlayerHeight();

		mFollowButton.setVisibility(View.GONE);
		// The forum button and the avatar both flip between the two pages with animation.
		mForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentPage == 0) {
					mViewPager.setCurrentItem(1, true);
				} else {
					mViewPager.setCurrentItem(0, true);
				}
			}
		});

		mIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (currentPage == 0) {
					mViewPager.setCurrentItem(1, true);
				} else {
					mViewPager.setCurrentItem(0, true);
				}
			}
		});

		// Created with no URI; content arrives later through showVideo or showCover in the load
		// callbacks.
		videoPlayer = VideoPlayerFragment.newInstance((Uri) null);
		if (!videoPlayer.isAdded()) {
			getSupportFragmentManager().beginTransaction()
									   .a(R.id.player, videoPlayer)
									   .b();
		}

		mRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retry shows the spinner again and repeats the same load path that onCreate
				// starts.
				mLoading.setVisibility(View.VISIBLE);
				mErrorContainer.setVisibility(View.GONE);
				loadProfile();
			}
		});
	}

	private void adjustPlayerHeight(Cast cast) {
		int playerHeight;
		// Scales screenWidth by the video's short-to-long side ratio, whichever orientation the
		// video has. For example, a 720 x 1280 video on a 1080 px screenWidth gives 720 / 1280 *
		// 1080 = 607. Zero dimensions give 0 (or NaN, which casts to 0), so the guard keeps the
		// previous height.
		if (cast.video_height > cast.video_width) {
			playerHeight = (int) (cast.video_width * 1.0f / cast.video_height * screenWidth);
		} else {
			playerHeight = (int) (cast.video_height * 1.0f / cast.video_width * screenWidth);
		}
		if (playerHeight > 0) {
			this.playerHeight = playerHeight;
			updatePlayerHeight();
		}
	}

	private void updatePlayerHeight() {
		ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
		layoutParams.height = playerHeight;
		// An intent launched with the live or on-demand video action stretches the player to fill
		// its parent in landscape; otherwise playerHeight applies.
		if ((TextUtils.equals(getIntent().getAction(), "com.ox7.shou.action.video.live") || TextUtils.equals(getIntent()
														  .getAction(), "com.ox7.shou.action.video.vod"))
				&& isLandscape()) {
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		mPlayerLayout.setLayoutParams(layoutParams);
	}

	private void setupEditButton() {
		// Starts the first load, then wires the edit button only for the signed-in user's own id.
		// The button is shown here only if the pager is already on page 1.
		loadProfile();
		if (userId != null && userApi.isMe(userId)) {
			if (currentPage == 1) {
				mEditBn.setVisibility(View.VISIBLE);
			}
			mEditBn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AccountEditActivity.start(ProfileActivity.this);
				}
			});
		}
	}

	private void loadProfile() {
		// A passed token always takes precedence, even when userId is also set.
		if (token != null) {
			loadCastByToken(token);
		} else {
			loadUserById(userId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when no load or share request has started.
		if (subscription != null) {
			subscription.b();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skips layout work when the activity is already closing.
		if (isFinishing()) {
			return;
		}
		orientation = newConfig.orientation;
		// Only screens playing video react: landscape paints the root black and gives the player
		// the full screen, while portrait restores white and playerHeight.
		if (isLive || isVod) {
			if (isLandscape()) {
				mRoot.setBackgroundColor(Color.BLACK);
				setPlayerFullScreen(true);
			} else {
				mRoot.setBackgroundColor(Color.WHITE);
				setPlayerFullScreen(false);
			}
		}
		if (isLive && msgListFragment != null) {
			// Hides the emoji panel and scrolls the message list to its bottom after the resize.
			msgListFragment.hideEmojiView();
			msgListFragment.toBottom();
		}

		// The emoji and side-by-side layout changes below apply to tablets only.
		if (!DeviceUtil.isTablet(getBaseContext())) {
			return;
		}
		if (isLive && !isLandscape() && msgListFragment != null) {
			msgListFragment.showEmoji();
		}
		if (isLive && isLandscape()) {
			setLandscapeLayout(true);
		} else {
			setLandscapeLayout(false);
		}
	}

	@Override
	public void onGlobalLayout() {
		int curHeight = mRoot.getHeight();
		// The gap between the window's root view and mRoot is the system bars plus any keyboard.
		// Gaps under 220 px count as the no-keyboard baseline; larger ones give the keyboard
		// height. For example, a baseline of 150 and a gap of 900 give keyboardHeight 750.
		int heightDiffRoot = mRoot.getRootView().getHeight() - curHeight;
		if (heightDiffRoot < 220) /*clear keyboard*/ {
			baseHeightDiff = heightDiffRoot;
		} else /*open keyboard*/ {
			keyboardHeight = heightDiffRoot - baseHeightDiff;
		}

		boolean isEmojiShown = false;
		if (msgListFragment != null) {
			// Sizes the emoji panel to the last measured keyboard height, which stays 0 until a
			// keyboard has been seen.
			msgListFragment.setEmojiHeight(keyboardHeight);
			isEmojiShown = msgListFragment.isEmojiShown();
		}
		// In tablet landscape live mode the messages sit beside the player, so the container rules
		// below are skipped. If the root grew by more than 220 px since the previous pass, the
		// keyboard has closed and the messages are hidden.
		if (isLandscape() && isLive && DeviceUtil.isTablet(getBaseContext())) {
			if (heightDiffRoot > 220) {
				videoPlayer.waitForLayout();
			}
			if ((curHeight - lastLayoutHeight) > 220) {
				hideMessages();
			}
			lastLayoutHeight = curHeight;
			return;
		}
		// With a keyboard or emoji panel open, the BELOW rule is removed to detach the message
		// container from the player's bottom edge; otherwise it is anchored under the player
		// again.
		if (heightDiffRoot > 220 || isEmojiShown) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMsgContainer.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW, 0);
			mMsgContainer.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMsgContainer.getLayoutParams();
			layoutParams.addRule(RelativeLayout.BELOW, R.id.player);
			mMsgContainer.setLayoutParams(layoutParams);
		}
	}

	private void setPlayerFullScreen(boolean isFull) {
		ViewGroup.LayoutParams layoutParams = mPlayerLayout.getLayoutParams();
		// Full screen fills the parent; otherwise the last computed playerHeight is restored.
		if (isFull) {
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams.height = playerHeight;
		}
		mPlayerLayout.setLayoutParams(layoutParams);
	}

	private void setLandscapeLayout(boolean horizontal) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlayerLayout.getLayoutParams();
		RelativeLayout.LayoutParams msgLayoutParams = (RelativeLayout.LayoutParams) mMsgContainer.getLayoutParams();

		// Horizontal mode puts a 300 dp message panel at the top start edge and lines the player
		// up beside it, matching the panel's top and bottom. The panel starts hidden and is
		// revealed by showMessages.
		if (horizontal) {
			msgLayoutParams.width = DimenUtils.dpToPx(getBaseContext(), 300.0f);

			// Uses start/end rules when hasJellyBeanMr1 returns true and left/right rules
			// otherwise. Passing 0 to addRule removes a rule, so each branch also clears the rule
			// the other mode set.
			if (PermissionUtil.hasJellyBeanMr1()) {
				layoutParams.addRule(RelativeLayout.END_OF, R.id.msg_container);
				msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
			} else {
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.msg_container);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			}
			msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.msg_container);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.msg_container);
			msgLayoutParams.addRule(RelativeLayout.BELOW, 0);
			mMsgContainer.setVisibility(View.GONE);
		} else {
			// Undoes every rule set for the horizontal case and returns the full-width container
			// to its place under the player.
			if (PermissionUtil.hasJellyBeanMr1()) {
				layoutParams.addRule(RelativeLayout.END_OF, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
				msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
			} else {
				layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			}
			msgLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
			msgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			msgLayoutParams.addRule(RelativeLayout.BELOW, R.id.player);
			mMsgContainer.setVisibility(View.VISIBLE);
		}

		mPlayerLayout.setLayoutParams(layoutParams);
		mMsgContainer.setLayoutParams(msgLayoutParams);
	}

	private void loadCastByToken(String token) {
		// The function passed with castApi.show(token) stores the loaded cast and its owner's id,
		// then requests that user and the friend list. The combiner saves the list in friends and
		// passes the user on.
		subscription = e.a.a.a_2.a(this, castApi.show(token).a(new e.c.c_2<Cast, e.a_2<User>>() {
			@Override
			public e.a_2<User> a(final Cast cast) {
				userId = cast.user.id;
				ProfileActivity.this.cast = cast;
				return userApi.show(cast.user.id)
						.a(userApi.friends(), new e.c.d_2<User, List<User>, User>() {
							@Override
							public User a(User user, List<User> users) {
								friends = users;
								return user;
							}
						});
			}
		})).a(new e.c.b_2<User>() {
			@Override
			public void call(User user) {
				// Exceptions thrown while building the screen are printed and not passed on, so
				// the error callback below does not run for them.
				try {
					ProfileActivity.this.user = user;
					// Attaches the cast loaded by token to the user; the fragments and the video
					// then read it as user.cast.
					ProfileActivity.this.user.cast = cast;
					bindUser(user);
					profileFragment = ProfileFragment.newInstance(user);
					msgListFragment = MsgListFragment.newInstance(user, "com.zenmelix.shou.action.no.header", user.cast);
					pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
					// Stage 1 marks a live cast; any other stage is treated as on-demand video
					// with isVod set.
					isLive = user.cast != null && user.cast.stage == 1;
					mViewPager.setAdapter(pagerAdapter);

					if (isLive) {
						mForum.setVisibility(View.VISIBLE);
						if (isLandscape()) {
							setPlayerFullScreen(true);
							if (DeviceUtil.isTablet(getBaseContext())) {
								setLandscapeLayout(true);
							}
						}

						// When opened with the live action, the screen jumps straight to the
						// message page without animation.
						if (TextUtils.equals(getIntent().getAction(), "com.ox7.shou.action.video.live")) {
							mViewPager.setCurrentItem(1, false);
						}
						videoPlayer.showVideo("com.ox7.shou.action.video.live", user.cast, user);
					} else {
						isVod = true;
						videoPlayer.showVideo("com.ox7.shou.action.video.vod", user.cast, user);
						mFollowButton.bind(user, userApi, ProfileActivity.this);
					}
					adjustPlayerHeight(cast);
					// For example, with 100 views on the server the line shows 100, while
					// viewCount becomes 101 for later presence updates.
					viewCount = cast.views_count + 1;
					showStatistics(cast.views_count, cast.likes_count);
					// Keeps the screen on while a cast is shown.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mLoading.setVisibility(View.GONE);
					mErrorContainer.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new e.c.b_2<Throwable>() {
			@Override
			public void call(Throwable e) {
				// Connection, timeout and server errors only show a toast; a missing or forbidden
				// cast also closes the screen. Every failure then shows the retry panel.
				if (e instanceof BaseAPI.NoConnectionException || e instanceof RetrofitError) {
					ToastUtil.show(ProfileActivity.this, 0, getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT);
				} else if (e instanceof BaseAPI.ConnectionTimeoutException) {
					ToastUtil.show(ProfileActivity.this, 0, getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT);
				} else if (e instanceof BaseAPI.NotFoundException) {
					ToastUtil.show(ProfileActivity.this, 0,getString(R.string.toast_video_deleted), Toast.LENGTH_LONG);
					finish();
				} else if (e instanceof BaseAPI.ServerErrorException) {
					ToastUtil.show(ProfileActivity.this, 0, getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT);
				} else if (e instanceof BaseAPI.ForbiddenException) {
					ToastUtil.show(ProfileActivity.this, 0, getString(R.string.toast_api_error_forbidden), Toast.LENGTH_LONG);
					finish();
				}

				mLoading.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private void loadUserById(final String userId) {
		// Loads the user together with the friend list, storing the list in friends as the token
		// path does. The user's own cast, if any, becomes the shown cast.
		subscription = e.a.a.a_2.a(this, userApi.show(userId)
				.a(userApi.friends(), new e.c.d_2<User, List<User>, User>() {
					@Override
					public User a(User user, List<User> users) {
						friends = users;
						return user;
					}
				})).a(new e.c.b_2<User>() {
			@Override
			public void call(User user) {
				ProfileActivity.this.user = user;
				cast = user.cast;
				bindUser(user);
				profileFragment = ProfileFragment.newInstance(user);
				msgListFragment = MsgListFragment.newInstance(user, "com.zenmelix.shou.action.no.header", user.cast);
				pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
				isLive = user.cast != null && user.cast.stage == 1;
				mViewPager.setAdapter(pagerAdapter);

				if (isLive) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mForum.setVisibility(View.VISIBLE);
					// Sized before the landscape branch so the full-screen height set next is not
					// overwritten.
					adjustPlayerHeight(cast);
					if (isLandscape()) {
						setPlayerFullScreen(true);
						if (DeviceUtil.isTablet(getBaseContext())) {
							setLandscapeLayout(true);
						}
					}

					if (TextUtils.equals(getIntent().getAction(), "com.ox7.shou.action.video.live")) {
						mViewPager.setCurrentItem(1, false);
					}
					videoPlayer.showVideo("com.ox7.shou.action.video.live", user.cast, user);
					viewCount = cast.views_count + 1;
					showStatistics(cast.views_count, cast.likes_count);
				} else {
					// The owner gets the edit button and others a follow button bound to this
					// user; either way only the cover is shown.
					if (ProfileActivity.this.userId != null && userApi.isMe(ProfileActivity.this.userId)) {
						mEditBn.setVisibility(View.VISIBLE);
					} else {
						mFollowButton.bind(user, userApi, ProfileActivity.this);
					}
					videoPlayer.showCover(user, userApi.isMe(user.id));
				}

				mLoading.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.GONE);
			}
		}, new e.c.b_2<Throwable>() {
			@Override
			public void call(Throwable e) {
				// Errors are reported through UserAPI.handlerError before the retry panel is
				// shown.
				UserAPI.handlerError(e, ProfileActivity.this);
				mLoading.setVisibility(View.GONE);
				mErrorContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private void bindUser(User user) {
		// Rebinds the follow button only if it is already visible; otherwise the page listener or
		// the load callback binds it.
		if (mFollowButton.getVisibility() == View.VISIBLE) {
			mFollowButton.bind(user, userApi, ProfileActivity.this);
		}
		Picasso.with(this).load(user.avatar.medium_url).placeholder(R.drawable.person_image_empty).fit().into(mIcon);

		setVerifiedBadge(user.is_verified);

		mDisplayName.setText(user.display_name);
		// The username line is only filled and shown when a username exists.
		if (!TextUtils.isEmpty(user.username)) {
			mUserName.setText(user.username);
			mUserName.setVisibility(View.VISIBLE);
		}
	}

	private void setVerifiedBadge(boolean verified) {
		// The badge is 16 dp square with 8 dp padding from the text. iconDrawable stays null for
		// unverified users and is passed as the third of the four drawables.
		int drawableSize = DimenUtils.dpToPx(ProfileActivity.this, 16.0f);
		mDisplayName.setCompoundDrawablePadding(DimenUtils.dpToPx(this, 8.0f));
		Drawable iconDrawable = null;
		if (verified) {
			iconDrawable = android.support.v4.b.b_2.a(ProfileActivity.this, R.drawable.ic_verified);
			iconDrawable.setBounds(0, 0, drawableSize, drawableSize);
		}
		TextViewCompat.a(mDisplayName, null, null, iconDrawable, null);
	}

	private void showStatistics(long sucker, int kena) {
		String viewUnit = getString(R.string.activity_statistics_views_unit);
		String likeUnit = getString(R.string.activity_statistics_likes_unit);
		// Writes the counts into the username line and adds likes only when there are any. For
		// example, 42 views and 3 likes give "42 <views unit>     3 <likes unit>", while 0 likes
		// give "42 <views unit>".
		if (kena > 0) {
			String statistics = String.format("%d %s     %d %s", sucker, viewUnit, kena, likeUnit);
			mUserName.setText(statistics);
		} else {
			String statistics = String.format("%d %s", sucker, viewUnit);
			mUserName.setText(statistics);
		}
	}

	@Subscribe
	public void onViewerChanged(PresenceEvent event) {
		// Counts one new view for each presence event for this live user whose viewer count did
		// not drop. After a count of 5, an event of 7 adds 1, and an event of 4 adds nothing but
		// becomes the new reference. The total is redrawn only on page 1.
		if (TextUtils.equals(event.userId, userId) && isLive) {
			if (lastViewerCount <= event.viewerCount) {
				viewCount++;
				if (currentPage == 1) {
					showStatistics(viewCount, cast != null ? cast.likes_count : 0);
				}
			}
			lastViewerCount = event.viewerCount;
		}
	}

	@Subscribe
	public void onShareCast(ShareEvent event) {
		// Overwrites subscription with the share request; success shows a toast, and failure goes
		// to BaseAPI.handlerError.
		subscription = e.a.a.a_2.a(this, messageApi.shareCast(event.castId)).a(new e.c.b_2<Object>() {
			@Override
			public void call(Object object) {
				ToastUtil.show(ProfileActivity.this, 0, getString(R.string.activity_share_broadcast_share_success), Toast
						.LENGTH_LONG);
			}
		}, new e.c.b_2<Throwable>() {
			@Override
			public void call(Throwable e) {
				BaseAPI.handlerError(e, ProfileActivity.this);
			}
		});
	}

	/**
	 * Passes no token, so the activity takes the user-by-id path.
	 */
	public static void start(Context context, String id) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra("userId", id);
		context.startActivity(intent);
	}

	/**
	 * Passes both id and token; loadProfile uses the token, and the action controls landscape
	 * sizing and the first page.
	 */
	public static void startWithToken(Context context, String id, String token, String action) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.setAction(action);
		intent.putExtra("userId", id);
		intent.putExtra("token", token);
		context.startActivity(intent);
	}

	/**
	 * Opens a live cast with a shared-element transition on view under the name "TransitionName".
	 * When author is null, only the token identifies the cast.
	 */
	public static final void startLiveWithTransition(Activity activity, User author, String token, String cover, View view) {
		Intent intent = new Intent(activity, ProfileActivity.class);
		intent.putExtra("token", token);
		if (author != null) {
			intent.putExtra("userId", author.id);
			intent.putExtra("url", cover);
		}
		intent.setAction("com.ox7.shou.action.video.live");
		ActivityCompat.startActivity(activity,
				intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(view, "TransitionName"))
						.toBundle());
	}

	public static void startWithUserOrToken(Context context, String account, String token) {
		Intent intent = new Intent(context, ProfileActivity.class);
		// With a null account, the token is sent under the userId key and loaded through the user
		// path. NEW_TASK lets a non-activity context start the screen.
		intent.putExtra("userId", account != null ? account : token);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Same extras as startWithToken, plus NEW_TASK for non-activity contexts.
	 */
	public static void startWithAction(Context context, String account, String token, String action) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.setAction(action);
		intent.putExtra("token", token);
		intent.putExtra("userId", account);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void a() {
		if (token != null) {
			loadCastByToken(token);
		} else {
			loadUserById(userId);
		}
	}

	/**
	 * Position 0 is the profile and any other position the message list; getCount includes the
	 * message page only for live casts. With showChatFirst left false, the profile always comes
	 * first.
	 */
	private class ProfilePagerAdapter extends t {
		private boolean showChatFirst = false;

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment a(int position) {
			if (showChatFirst) {
				return msgListFragment;
			} else {
				if (position == 0) {
					return profileFragment;
				} else {
					return msgListFragment;
				}
			}
		}

		@Override
		public int getCount() {
			return isLive ? 2 : 1;
		}
	}

	private boolean isLandscape() {
		// Reflects the last configuration the activity saw, not a fresh query.
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onBackPressed() {
		// The message list gets the first chance to consume back. Only if it does not does the
		// activity close, stop measuring layout and ask the player to show its thumbnail.
		if (msgListFragment == null || !msgListFragment.onBackPressed()) {
			super.onBackPressed();

			mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			if (videoPlayer != null) {
				videoPlayer.showThumbnail();
			}
		}
	}

	/**
	 * Lets other code pause and resume keyboard measurement; calls should be paired.
	 */
	public void unregisterLayoutListener() {
		mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	public void registerLayoutListener() {
		mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the fragment tagged ShouCashFragmentTAG first, when present, then to
		// the default handling.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("ShouCashFragmentTAG");
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void hideMessages() {
		// Hides the side panel and the player's system UI, closes the keyboard and calls showEmoji
		// on the message list.
		mMsgContainer.setVisibility(View.GONE);
		videoPlayer.hideSystemUi();
		if (msgListFragment != null) {
			msgListFragment.hideKeyboard();
			msgListFragment.showEmoji();
		}
	}

	private void showMessages() {
		// Reveals the panel, turns off player immersion and switches to the message page if the
		// profile is showing. It then opens the keyboard and calls hideEmoji.
		mMsgContainer.setVisibility(View.VISIBLE);
		videoPlayer.setImmersive(false);
		if (currentPage == 0) {
			mViewPager.setCurrentItem(1, false);
		}
		if (msgListFragment != null) {
			msgListFragment.showKeyboard();
			msgListFragment.hideEmoji();
		}
	}

	private void toggleMessages() {
		// Chooses by the panel's current visibility, so repeated toggles alternate.
		if (mMsgContainer.getVisibility() == View.VISIBLE) {
			hideMessages();
		} else {
			showMessages();
		}
	}

	@Subscribe
	public void onShowMsg(PlaybackEvent event){
		// Ignored on phones; only the tablet side panel responds.
		if (!DeviceUtil.isTablet(getBaseContext())) {
			return;
		}
		// -1 hides the messages, 0 toggles them, 1 shows them
		switch (event.type){
			case -1:
				hideMessages();
				break;
			case 0:
				toggleMessages();
				break;
			case 1:
				showMessages();
				break;
		}
	}

	public List<User> getFriends() {
		// Null until a load has received the friend list.
		return friends;
	}
}
