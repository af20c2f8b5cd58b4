/*
 * Home screen shown after sign-in; without a stored token it hands off to the landing screen and
 * stops. It refreshes the account from the server and sets up a three-page pager for feed, explore
 * and messages with a tab bar in the toolbar. `mapTabPosition` reverses the page order in RTL. A
 * floating action menu reflects recording status received as broadcasts and slides away or back on
 * scroll callbacks from the page fragments. It also routes notification extras to detail screens,
 * shows upload results posted on the event bus, and may offer the rating dialog; registrations
 * made in `onCreate` are undone in `onDestroy`.
 */
package tv.shou.android.ui.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

import io.reactivex.functions.Consumer;
import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.User;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.base.ScrollListFragment;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.ResponseEvent;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.editer.EditerActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.moment.MomentActivity;
import tv.shou.android.ui.msg.MessageDetailsActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.ui.record.RecordActivity;
import tv.shou.android.widget.FloatingActionMenu;
import tv.shou.android.widget.TabBarView;

public class ScreenActivity extends ToolbarActivity
      implements View.OnClickListener, ScrollListFragment.ScrollListener {

  /**
   * Loaded from the stored account in `onCreate` and replaced when the account check succeeds;
   * read by the pager fragments, the avatar menu and the rating check.
   */
  private User currentUser;
  private UserAPI userApi;

  /**
   * Kept pointing at the live page fragments by both `getItem` and `instantiateItem`.
   */
  private CastGridFragment feedFragment;
  private MessageListFragment followersFragment;
  private MomentGridFragment exploreFragment;

  @BindView(R.id.screen_layout) View mScreenLayout;
  @BindView(R.id.toolbar) Toolbar mToolbar;
  @BindView(R.id.pager) ViewPager mViewPager;
  @BindView(R.id.floating_action_menu) FloatingActionMenu mFloatingActionMenu;

  private TabBarView tabBar;
  private SharedPreferences preferences;
  /**
   * `getTabIcon` returns this for the messages tab; in the code shown it changes only through
   * `unreadReceiver`.
   */
  private int notificationIcon = R.drawable.ic_action_notifications;

  /**
   * Tracks whether `statusReceiver` is registered, since `onCreate` can return before registering
   * it and `onDestroy` must not unregister it then.
   */
  private boolean receiverRegistered;
  /**
   * Lets repeated scroll callbacks skip restarting an animation that is already heading to the
   * same place.
   */
  private boolean fabVisible = true;
  private ScreenPagerAdapter pagerAdapter;

  private void setNotificationIcon(final int newIcon) {
    notificationIcon = newIcon;
    // Here we only want to refresh navigation icon
    tabBar.refreshTabs(this);
  }

  /**
   * Switches the messages tab to the unread icon whenever the local unread broadcast arrives.
   */
  private BroadcastReceiver unreadReceiver  = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      setNotificationIcon(R.drawable.ic_action_unread_notifications);
    }
  };

  private View.OnClickListener helpClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Clearing PERMISSION_TIP stops the no-broadcast snackbar in `onCreate` from appearing
      // again.
      preferences.edit().putBoolean("PERMISSION_TIP", false).apply();
      SystemUtils.openUrl(ScreenActivity.this, getString(R.string.help_link));
    }
  };

  private View.OnClickListener permissionDismissListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      preferences.edit().putBoolean("PERMISSION_TIP", false).apply();
    }
  };


  @Override
  @SuppressLint("InflateParams")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Register myself to bus
    BusHolder.getBus().register(this);

    userApi = new UserAPI();
    final AccountAPI accountApi = new AccountAPI();

    // The early return after `finish` is needed because the rest of `onCreate` dereferences the
    // account and the views.
    if (!userApi.hasToken()) {
      LandingActivity.launch(this, false);
      finish();
      return;
    }

    // The action string must match the one the unread-notification sender broadcasts.
    final IntentFilter unreadFilter = new IntentFilter("tv.shou.android.gcm.GcmIntentService.UnReadNotifications");
    LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver, unreadFilter);

    currentUser = userApi.getAccount();
    Bugsnag.setUser(currentUser.id, null, currentUser.username);
    preferences = getSharedPreferences("native_daemon", MODE_PRIVATE);

    // On success it stores the fresh account and sets up push registration, user settings and
    // analytics ids; failures go to `ErrorHandler`.
    accountApi.check()
        .compose(bindToLifecycle())
        .subscribe(new Consumer<User>() {
          @Override
          public void accept(User user) throws Exception {
            currentUser = user;
            userApi.saveAccount(user);
            ShouApplication.startRegistrationService(ScreenActivity.this);
            SettingsStore.applyUserSettings(ScreenActivity.this, user, false);
            FlurryAgent.setUserId(user.id);
            FlurryAgent.setVersionName(AppUtils.getVersionName(ScreenActivity.this));
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            ErrorHandler.handle(throwable);
          }
        });

    // Views must be bound before `setupTabs` and the menu setup touch them.
    setContentView(R.layout.activity_screen);
    ButterKnife.bind(this);

    applyToolbarInset(mToolbar);
    // Setup Pager, ActionBar and TabBar
    setupTabs();
    // Setup floating menu
    mFloatingActionMenu.setup(this, this);
    // Index 2 is the feed page's pager position in RTL and 0 in LTR, matching `mapTabPosition(0)`.
    mFloatingActionMenu.setSelection(SystemUtils.isRtl() ? 2 : 0);

    // On non-ARM CPUs the broadcast action is shown as disabled, and a tip is shown until the user
    // dismisses it once.
    if (!SystemUtils.isArmCpu()) {
      mFloatingActionMenu.setBroadcastImageResource(R.drawable.ic_fab_disable_broadcast_big);

      // Show permission tip
      if (preferences.getBoolean("PERMISSION_TIP", true)) {
        Snackbar snackbar = Snackbar.make(mScreenLayout, R.string.toast_no_broadcast, Snackbar.LENGTH_LONG)
            .setAction(R.string.toast_broadcast_dismiss, permissionDismissListener);
        TextView actionText = snackbar.getView().findViewById(R.id.snackbar_text);
        actionText.setTextColor(Color.WHITE);
        snackbar.show();
      }
    }

    // Check recording status
    if (ScreenWorkerService.getRecordingType(getBaseContext()) != -1) {
      mFloatingActionMenu.showRecording(new KeyValueStore());
      // Launched from the service: reopen the recorder
      final String intentFrom = getIntent().getStringExtra("intent_extra_from");
      if (TextUtils.equals(intentFrom, "intent_extra_from_service")) {
        RecordActivity.startFromActivity(this);
      }
    }

    // Register broadcast receiver to update floating button status
    registerReceiver(statusReceiver, new IntentFilter("tv.shou.android.worker.STATUS_CHANGED"));
    receiverRegistered = true;

    showRatingIfEligible();

    // Only a request for the messages tab (2) is honoured; it is converted to a pager index, so in
    // RTL logical 2 becomes pager position 0.
    final int requestedPage = getIntent().getIntExtra("tab", 0);
    if (requestedPage == 2) {
      mViewPager.setCurrentItem(mapTabPosition(2), false);
    }

    // Handle notification
    handleIntent(getIntent());
  }

  /**
   * Only extras carrying a "type" string are treated as a notification message, which is filled in
   * with the stored account and then routed.
   */
  void handleIntent(Intent intent) {
    final Bundle extras = intent.getExtras();
    if (extras != null && extras.getString("type") != null) {
      handleMessage(new Message(extras).fillUpMessage(userApi.getAccount()));
    }
  }

  @Override protected void onResume() {
    super.onResume();

    // The recording indicator stays only while the worker service runs and reports a recording
    // type.
    boolean isWorkerRunning = ScreenWorkerService.isServiceRunning(getBaseContext())
        && ScreenWorkerService.getRecordingType(getBaseContext()) != -1;

    if (!isWorkerRunning) {
      mFloatingActionMenu.hideRecording();
    }
  }

  public void showFloatingMenu() {
    if (!fabVisible) {
      fabVisible = true;
      // Showing returns to the offset that keeps the menu clear of a snackbar; hiding moves it
      // 80dp down.
      mFloatingActionMenu.animate()
          .translationY(0 + mFloatingActionMenu.getFabTranslationYForSnackbar())
          .setDuration(200).start();
    }
  }

  public void hideFloatingMenu() {
    if (fabVisible) {
      fabVisible = false;
      mFloatingActionMenu.animate().translationY(DisplayUtils.dpToPx(80.0F)).setDuration(200).start();
    }
  }

  /**
   * The adapter is attached before `bindViewPager` so the tab bar can read tab icons and titles
   * from it.
   */
  private void setupTabs() {
    // Try use v7 toolbar as ActionBar
    setSupportActionBar(mToolbar);
    mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.shou_white));
    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    // Set up action bar tabs
    tabBar = new TabBarView(getSupportActionBar().getThemedContext());
    // Forced to LTR because the RTL page order is already reversed by `mapTabPosition`, and
    // mirroring the layout as well would undo that.
    ViewCompat.setLayoutDirection(tabBar, ViewCompat.LAYOUT_DIRECTION_LTR);

    // Setup Pager
    pagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager());
    // A limit of 3 with only 3 pages keeps every page fragment alive while swiping.
    mViewPager.setOffscreenPageLimit(3);
    mViewPager.setAdapter(pagerAdapter);
    mViewPager.setPageMargin(8);
    tabBar.bindViewPager(mViewPager, this);
    tabBar.setOnPageChangeListener(pageChangeListener);
    // Select the first tab
    mViewPager.setCurrentItem(mapTabPosition(0), false);

    final Toolbar.LayoutParams layoutParams =
        new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.MATCH_PARENT, Gravity.START);
    getSupportActionBar().setCustomView(tabBar, layoutParams);
  }

  /**
   * Updates the floating menu when the page changes.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      // Receives the raw pager position, the same numbering used by the `setSelection` call in
      // `onCreate`.
      mFloatingActionMenu.setSelection(position);
      mFloatingActionMenu.showContextMenu();
    }
  };

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // When a recording is active, a new intent brings the recorder back to the front.
    if (ScreenWorkerService.getRecordingType(getBaseContext()) != -1) {
      RecordActivity.startFromActivity(this);
    }

    handleIntent(intent);

    // Locate request page
    if (mViewPager != null && "intent_extra_from_push".equals(
          intent.getStringExtra("intent_extra_from"))) {
      // A push launch jumps to the feed page and reloads it if that fragment exists yet.
      mViewPager.setCurrentItem(SystemUtils.isRtl() ? 2 : 0);
      if (feedFragment != null) {
        feedFragment.onRefresh();
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration conf) {
    super.onConfigurationChanged(conf);
    // Setup Navigation
    if (tabBar != null && !isFinishing()) {
      tabBar.refreshTabs(this);
    }
  }

  /**
   * Status 0 hides the recording indicator and 2 shows it; other values, or 99 when the extra is
   * missing, are ignored.
   */
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Skips UI updates once the activity is finishing.
      if (isFinishing()) {
        return;
      }

      if ("tv.shou.android.worker.STATUS_CHANGED".equals(intent.getAction())) {
        final int status = intent.getIntExtra("status", 99);
        switch (status) {
          case 0:
            mFloatingActionMenu.hideRecording();
            break;
          case 2:
            mFloatingActionMenu.showRecording(new KeyValueStore());
            break;
          default:
            break;
        }
      }
    }
  };

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregister myself from bus
    BusHolder.getBus().unregister(this);

    // Only unregisters when `onCreate` got far enough to register the receiver.
    if (receiverRegistered) {
      unregisterReceiver(statusReceiver);
      receiverRegistered = false;
    }
    // Unregister unread notifications receiver
    LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver);
  }

  /**
   * Receives clicks from the floating menu, which `onCreate` set up with this activity as its
   * listener; the editor needs OpenGL ES 3 or above.
   */
  @Override
  public void onClick(View v) {
    if (SystemUtils.getGlesVersion() < 3) {
      Toasty
          .error(this, "Don't support your device")
          .show();
    } else {
      EditerActivity.launch(this);
    }
  }

  /**
   * Otto event bus handler: code 1 means the upload finished, code 2 means it failed, and other
   * codes show nothing.
   */
  @Subscribe
  public void onMsgChanged(ResponseEvent event) {
    if (event.code == 1) {
      Toasty.info(this, getString(R.string.upload_complete)).show();
    } else if (event.code == 2) {
      Toasty.error(this, getString(R.string.upload_fail)).show();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.screen, menu);
    // Replaces the avatar menu item with a custom view showing the current user's picture.
    final MenuItem myMessageAction = menu.findItem(R.id.action_avatar);
    View actionView = getLayoutInflater().inflate(R.layout.view_screen_avatar, null);
    SimpleDraweeView avatarView = actionView.findViewById(R.id.profile_avatar);
    avatarView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Reads `currentUser` at click time, so it uses the refreshed account if the check has
        // already arrived.
        ProfileActivity.start(ScreenActivity.this, currentUser.id);
      }
    });
    avatarView.setImageURI(currentUser.avatar.small_url);
    myMessageAction.setActionView(actionView);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onScrollUp() {
    // Scrolling up hides the menu and scrolling down brings it back.
    hideFloatingMenu();
  }

  @Override
  public void onScrollDown() {
    showFloatingMenu();
  }

  /**
   * The pager hands this adapter pager positions, which it converts to logical pages (0 feed, 1
   * explore, 2 messages) with `mapTabPosition`.
   */
  public class ScreenPagerAdapter extends FragmentPagerAdapter implements TabBarView.TabProvider {

    /**
     * Indexed by logical page, not by pager position.
     */
    private int[] iconIds = new int[] {
        R.drawable.ic_action_home,
        R.drawable.ic_action_explore,
        R.drawable.ic_action_notifications,
    };

    public ScreenPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Stays null only for a position outside 0–2, which `getCount` of 3 rules out.
      Fragment fragment = null;
      switch (mapTabPosition(position)) {
        case 0:
          feedFragment = CastGridFragment.newInstance(currentUser.id);
          feedFragment.setScrollListener(ScreenActivity.this);
          fragment = feedFragment;
          break;
        case 1:
          exploreFragment = MomentGridFragment.newInstance(currentUser.id);
          exploreFragment.setScrollListener(ScreenActivity.this);
          fragment = exploreFragment;
          break;
        case 2:
          followersFragment = MessageListFragment.newInstance();
          followersFragment.setScrollListener(ScreenActivity.this);
          fragment = followersFragment;
          break;
      }
      return fragment;
    }

    /**
     * Also runs for pages the fragment manager restores without calling getItem, so the fields
     * and scroll listeners always point at the live fragments.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      final Object item = super.instantiateItem(container, position);
      if (item instanceof CastGridFragment) {
        feedFragment = (CastGridFragment) item;
        feedFragment.setScrollListener(ScreenActivity.this);
      } else if (item instanceof MomentGridFragment) {
        exploreFragment = (MomentGridFragment) item;
        exploreFragment.setScrollListener(ScreenActivity.this);
      } else if (item instanceof MessageListFragment) {
        followersFragment = (MessageListFragment) item;
        followersFragment.setScrollListener(ScreenActivity.this);
      }
      return item;
    }

    @Override
    public int getCount() {
      return 3;
    }

    @Override public int getTabIcon(int position) {
      int icon;
      // The messages tab is pager position 0 in RTL and 2 in LTR and uses `notificationIcon` so
      // the unread state shows. For example, in RTL position 2 maps to logical 0 and gets the home
      // icon.
      if (SystemUtils.isRtl() && position == 0) {
        icon = notificationIcon;
      } else if (!SystemUtils.isRtl() && position == 2) {
        icon = notificationIcon;
      } else {
        icon = iconIds[mapTabPosition(position)];
      }
      return icon;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String title = null;
      // Titles are uppercased with the default locale's rules.
      final Locale locale = Locale.getDefault();
      switch (mapTabPosition(position)) {
        case 0:
          title = getString(R.string.tab_feed).toUpperCase(locale);
          break;
        case 1:
          title = getString(R.string.tab_explore).toUpperCase(locale);
          break;
        case 2:
          title = getString(R.string.menu_message).toUpperCase(locale);
          break;
      }
      return title;
    }

  }

  /**
   * In RTL this swaps 0 and 2 and keeps 1. Because the swap is its own inverse, the same call
   * converts logical pages to pager positions and back; in LTR, and for values outside 0–2, it
   * returns the input unchanged.
   */
  private int mapTabPosition(int position) {
    if (SystemUtils.isRtl()) {
      switch (position) {
        case 0: position = 2;break;
        case 1: position = 1;break;
        case 2: position = 0;break;
      }
    }
    return position;
  }

  /**
   * Handle message based on different types.
   */
  public void handleMessage(Message message) {
    // The checks run in order and the first match wins. Live and shared-cast messages open the
    // sender's profile with the cast token, moment and comment kinds open the moment, follow and
    // like open the profile by username, and other types do nothing.
    if (message.isText()) {
      // Message handle
      MessageDetailsActivity.start(this, message.user.id, message.user.username,
          message.conversation_id);
    } else if (message.isLive()) {
      ProfileActivity.startWithToken(this, message.user.id, message.cast.token,
          "com.ox7.shou.action.video.live");
    } else if (message.isFollow()) {
      ProfileActivity.startOrFallback(this, null, message.user.username);
    } else if (message.isShareCast()) {
      ProfileActivity.startWithToken(this, message.user.id, message.cast.token,
          "com.ox7.shou.action.video.live");
    } else if (message.isMomentShare() || message.isMomentUpload() || message.isMomentLike()
        || message.isComment() || message.isCommentLike()) {
      MomentActivity.startFromNotification(this, message.user.id, message.moment.id);
    } else if (message.isLike()) {
      ProfileActivity.startOrFallback(this, null, message.user.username);
    }
  }


  /**
   * Offers the dialog only on Lollipop or later and only until RATING is set. The first call
   * stores the current time as INSTALL_TIME. Days and hours come from integer division, so they
   * count only full units: a stream_milliseconds of 7,199,999 gives 1 hour, short of the 2
   * required. The dialog appears once at least 7 full days have passed and the account has
   * streamed at least 2 full hours.
   */
  private void showRatingIfEligible() {
    // You may only want to ask users once
    if (SystemUtils.isAtLeastLollipop() &&
        !preferences.getBoolean("RATING", false)) {
      // Default install date is today
      long milliseconds = preferences.getLong("INSTALL_TIME", 0);
      if (milliseconds == 0) {
        milliseconds = System.currentTimeMillis();
        // Remember the install date
        preferences.edit().putLong("INSTALL_TIME",
            milliseconds).apply();
      }

      long daysUntilPrompt = 7;
      long hoursUntilPrompt = 2;

      long numberOfDays = (System.currentTimeMillis() - milliseconds)
          / 1000 / 60 / 60 / 24;

      long streamedHours = currentUser.stream_milliseconds / 1000 / 60 / 60;

      if (numberOfDays >= daysUntilPrompt
          && streamedHours >= hoursUntilPrompt) {
        RatingFragment.newInstance().show(getSupportFragmentManager(), "Rating");
      }
    }
  }

  public static void start(Context context) {
    context.startActivity(new Intent(context, ScreenActivity.class));
  }
}
