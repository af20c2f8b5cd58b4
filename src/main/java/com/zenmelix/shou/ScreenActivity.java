/*
 * Runs the home screen for a signed-in user: a two-tab pager of feed and games fragments, a
 * toolbar with search, messages and an overflow popup, and a floating action menu that opens
 * RecordActivity in one of three modes. onCreate sends users without a token to the landing screen
 * and stops there. Otherwise it starts an account check that refreshes the cached user, builds the
 * tabs and menu, and decides whether the action menu may show. A status broadcast and the
 * fragments' requests drive the menu's recording look and its slide, while flags in the
 * "native_daemon" preferences persist across launches.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.t;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ai;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity2;
import com.zenmelix.shou.base.BaseFragment2;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.zenmelix.shou.gcm.RegistrationIntentService;
import com.zenmelix.shou.route.SearchActivity;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.zenmelix.shou.service.RealtimeService;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.ShouCashService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import e.f_2;

import io.vec.ngl.NGLScreen;
import io.vec.util.AppInstallUtils;
import io.vec.util.DeviceUtil;
import io.vec.util.DimenUtils;
import io.vec.util.Logger;
import io.vec.util.PermissionUtil;
import io.vec.util.ToastUtil;
import io.vec.util.kv.KeyValueStore;
import io.vec.util.widget.TabBarView;
import io.vec.util.widget.fab.FloatingActionButton;
import io.vec.util.widget.fab.FloatingActionMenu;

import java.util.Locale;

import tv.shou.android.R;

public class ScreenActivity extends BaseActivity2 implements View.OnClickListener,
    BaseFragment2.FabListener {
  /**
   * ButterKnife.bind in onCreate fills in these fields. They stay null when onCreate returns early
   * for a missing token, which is why later callbacks check them.
   */
  @Bind(R.id.screen_layout) FrameLayout mScreenLayout;
  @Bind(R.id.toolbar) Toolbar mToolbar;
  @Bind(R.id.pager) ViewPager mViewPager;
  @Bind(R.id.floatingActionMenu) FloatingActionMenu mFloatingActionMenu;
  @Bind(R.id.fab_mirror) FloatingActionButton mFabMirror;
  @Bind(R.id.fab_record) FloatingActionButton mFabRecord;
  @Bind(R.id.fab_broadcast) FloatingActionButton mFabBroadcast;

  private TabBarView tabBar;
  private UserAPI userApi;
  private User user;

  private ListPopupWindow overflowPopup;
  /**
   * Tracks whether the action menu sits at its resting position, so repeated show or hide requests
   * do not restart the 200 ms slide.
   */
  private boolean fabShown = true;
  /**
   * Holds the most recent feed fragment the pager adapter created, so a push intent can refresh
   * it. It is null until that tab's fragment is made.
   */
  private FeedFragment feedFragment;
  private SharedPreferences prefs;

  private Menu optionsMenu;

  /**
   * Holds the result of starting the account check in onCreate and is used again in onDestroy. It
   * stays null when onCreate returned before the check.
   */
  private f_2 feedSubscription;

  /**
   * Set only after registerReceiver runs, so onDestroy unregisters once and never for an instance
   * that skipped registration.
   */
  private boolean receiverRegistered;

  /**
   * Both tip actions clear PERMISSION_TIP, and the permission snackbars are shown only while that
   * flag is true, which is its default. This action also opens the how-to guide.
   */
  private View.OnClickListener howToListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      prefs.edit().putBoolean("PERMISSION_TIP", false).apply();
      PermissionUtil.showHowTo(ScreenActivity.this, getString(R.string.how_to_broadcast));
    }
  };

  private View.OnClickListener dismissTipListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      prefs.edit().putBoolean("PERMISSION_TIP", false).apply();
    }
  };

  @Override @SuppressLint("InflateParams")
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    userApi = new UserAPI(this);
    AccountAPI accountApi = new AccountAPI(this);
    // Without a stored token nothing else is set up: the view fields, receiver and subscription
    // stay unset, and onDestroy, onBackPressed and onNewIntent guard against that.
    if (!userApi.hasToken()) {
      LandingActivity.start(this, false);
      finish();
      return;
    }
    // The locally saved account is used at once for crash reporting and the rating check. The
    // server copy replaces it when the check succeeds.
    user = userApi.getAccount();
    Bugsnag.setUser(user.id, null, user.username);
    // Every flag this screen keeps (PERMISSION_TIP, LAST_TAB, VERSION, RATING, INSTALL_TIME) lives
    // in this private file.
    prefs = getSharedPreferences("native_daemon", Context.MODE_PRIVATE);

    // The first callback handles a successful account check and the second handles its failure.
    feedSubscription = e.a.a.a_2.a(this, accountApi.check())
        .a(new e.c.b_2<User>() {
          @Override public void call(User account) {
            // Replaces the startup copy and persists it, so later overflow headers and profile
            // events use the server's data. The token it carries feeds the realtime connection.
            user = account;
            userApi.saveAccount(account);
            RealtimeService.connect(ScreenActivity.this, user.id, account.firebase_jwt);

            // Push registration and the cash service need Google Play services. On devices without
            // them both are skipped, but the rest of the callback still runs.
            if (checkPlayServices()) {
              startRegistration();
              ShouCashService.start(ScreenActivity.this);
            }

            Navigator.onAccountChecked(ScreenActivity.this, false);

            FlurryAgent.setUserId(account.id);
            FlurryAgent.setVersionName(AppInstallUtils.getVersionName(ScreenActivity.this));
          }
        }, new e.c.b_2<Throwable>() {
          @Override public void call(Throwable error) {
            // Each known API failure gets its own toast. An unauthorized response signs the user
            // out, closes this screen and opens the landing screen, and any other error is only
            // logged.
            Logger.error("ScreenActivity", "UserAPI check failed with " + error);
            if (error instanceof BaseAPI.NoConnectionException) {
              ToastUtil.show(ScreenActivity.this, 0,
                  getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT);
            } else if (error instanceof BaseAPI.ConnectionTimeoutException) {
              ToastUtil.show(ScreenActivity.this, 0,
                  getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT);
            } else if (error instanceof BaseAPI.NotFoundException) {
              ToastUtil.show(ScreenActivity.this, 0,
                  getString(R.string.activity_screen_toast_update_required), Toast.LENGTH_LONG);
            } else if (error instanceof BaseAPI.ServerErrorException) {
              ToastUtil.show(ScreenActivity.this, 0,
                  getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT);
            } else if (error instanceof BaseAPI.UnauthorizedException) {
              AccountActivity.logout(getApplicationContext());
              finish();
              LandingActivity.start(ScreenActivity.this, true);
            }
          }
        });

    setContentView(R.layout.activity_screen);
    // Binding must precede initTabs and initFabListeners, which use the bound toolbar, pager and
    // action menu.
    ButterKnife.bind(this);
    a(true);
    b(mToolbar);
    initTabs();
    initFabListeners();

    // Three outcomes: if broadcasting is unsupported, the action menu is hidden and a tip may
    // show. If system capture is supported, the menu stays visible. Otherwise the menu stays
    // hidden until requestBroadcastPermission sees NGLScreen running or started.
    if (!PermissionUtil.isBroadcastSupported()) {
      mFloatingActionMenu.setVisibility(View.GONE);
      // The tip shows only while PERMISSION_TIP is still true, its default, and its action button
      // clears the flag.
      if (prefs.getBoolean("PERMISSION_TIP", true)) {
        final Snackbar snackbar = Snackbar.make(mScreenLayout, R.string.toast_no_broadcast,
            Snackbar.LENGTH_LONG)
            .setAction(R.string.toast_broadcast_dismiss, dismissTipListener);

        final View sbView = snackbar.a();
        ((TextView) sbView.findViewById(R.id.snackbar_text))
            .setTextColor(android.graphics.Color.WHITE);

        snackbar.b();
      }
    } else {
      if (PermissionUtil.isSystemCaptureSupported()) {
        handleVersionUpgrade();
      } else {
        handleVersionUpgrade();
        mFloatingActionMenu.setVisibility(View.GONE);
        requestBroadcastPermission();
      }
    }

    // Show the floating action menu button as current recording type if binded.
    if (ScreenWorkerService.getRecordingType(getBaseContext()) != -1) {
      // A recording type other than -1 means a worker is bound, so the menu button switches to its
      // recording look. When the service itself launched this screen, the user goes straight to
      // RecordActivity.
      mFloatingActionMenu.showRecordingState(new KeyValueStore(this));

      final String intentFrom = getIntent().getStringExtra("intent_extra_from");
      if (TextUtils.equals(intentFrom, "intent_extra_from_service")) {
        RecordActivity.launchForCurrentState(this);
      }
    }

    // Start Listening to the Service intent.
    registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
    receiverRegistered = true;

    // Runs last because it reads prefs and user, both set above.
    showRatingIfEligible();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resuming after a recording ended clears the menu's recording look. The look survives only if
    // the worker is running and reports a real type.
    if (!ScreenWorkerService.isRunning(getBaseContext())
        || ScreenWorkerService.getRecordingType(getBaseContext()) == -1) {
      // No recording worker or an invalid recording type.
      mFloatingActionMenu.resetRecordingState();
    }
    AppEventsLogger.activateApp(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  @Override public void onBackPressed() {
    // The first back press closes an open action menu, and only a closed menu lets back leave the
    // screen. The null check covers instances that never bound their views.
    if (mFloatingActionMenu != null && mFloatingActionMenu.isOpened()) {
      mFloatingActionMenu.close(true);
    } else {
      super.onBackPressed();
    }
  }

  private void initFabListeners() {
    mFloatingActionMenu.setClosedOnTouchOutside(true);
    mFloatingActionMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // While the button shows a recording, tapping it resumes that recording instead of
        // expanding the menu.
        if (!mFloatingActionMenu.isShowingRecordingState()) {
          mFloatingActionMenu.open(true);
        } else {
          RecordActivity.launchForCurrentState(ScreenActivity.this);
        }
      }
    });
    mFabMirror.setOnClickListener(this);
    mFabRecord.setOnClickListener(this);
    mFabBroadcast.setOnClickListener(this);
  }

  public void showFab() {
    if (!fabShown) {
      fabShown = true;
      mFloatingActionMenu.animate()
          .translationY(0)
          .setDuration(200L)
          .start();
    }
  }

  public void hideFab() {
    if (fabShown) {
      fabShown = false;
      // Slides the menu 80 dp down, converted to pixels for this screen, over 200 ms. showFab
      // returns it to translation 0.
      mFloatingActionMenu.animate()
          .translationY(DimenUtils.dpToPx(this, 80))
          .setDuration(200L)
          .start();
    }
  }

  private void initTabs() {
    a(mToolbar);
    mToolbar.setTitleTextColor(android.support.v4.b.b_2.b(this, R.color.shou_white));

    // 16 = DISPLAY_SHOW_CUSTOM
    b().b(16);
    b().e(false);

    // The tab bar is placed in the toolbar as a custom view at the end of this method.
    tabBar = new TabBarView(b().d());
    ai.d(tabBar, 0);
    TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    // With only two tabs, this limit keeps both pages' fragments attached while swiping between
    // them.
    mViewPager.setOffscreenPageLimit(2);
    mViewPager.setAdapter(tabPagerAdapter);

    tabBar.setViewPager(mViewPager);
    tabBar.setOnPageChangeListener(pageChangeListener);

    // The saved tab is read, but the first tab is always shown.
    prefs.getInt("LAST_TAB", 0);
    // Position 0 is mapped so the feed tab opens first: page 0 in left-to-right layouts and page 1
    // in right-to-left ones.
    mViewPager.setCurrentItem(mapTabPosition(0), false);

    Toolbar.LayoutParams layout =
        new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
    b().a(tabBar, layout);
  }

  @Subscribe
  public void onProfileChanged(ProfileChangedEvent event) {
    // Only updates for the signed-in user's own profile with type 3 are copied into the cached
    // user. Other types and other users are ignored.
    if (event != null && !isFinishing() && userApi != null
        && TextUtils.equals(user.id, event.userId)) {
      switch (event.type) {
        case 3:
          user.display_name = event.displayName;
          user.avatar = event.avatar;
          user.username = event.username;
          break;
        default:
          break;
      }
    }
  }

  @Override protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);
    // A new intent while a recording is bound reopens RecordActivity, and this happens before the
    // pager check.
    if (ScreenWorkerService.getRecordingType(getBaseContext()) != -1) {
      RecordActivity.launchForCurrentState(this);
    }
    if (mViewPager == null) {
      return;
    }
    final String source = intent.getStringExtra("intent_extra_from");
    // A push opens the feed tab, using the same right-to-left swap as mapTabPosition, and
    // refreshes the feed if its fragment exists.
    if ("intent_extra_from_push".equals(source)) {
      mViewPager.setCurrentItem(PermissionUtil.isRtl() ? 1 : 0);
      if (feedFragment != null) {
        feedFragment.refresh();
      }
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Lets the tab bar redraw for the new configuration. This is skipped while the screen is
    // finishing.
    if (tabBar != null && !isFinishing()) {
      tabBar.refresh();
    }
  }

  public void setPageMarginDp(int value) {
    mViewPager.setPageMargin(DimenUtils.dpToPx(this, value));
  }

  @Override
  public void onStop() {
    super.onStop();
    if (overflowPopup != null && overflowPopup.k()) {
      overflowPopup.i();
    }
    // Dropping the popup here makes the next overflow request build a new one with the current
    // user.
    overflowPopup = null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both steps are guarded because an instance that left onCreate early never created the
    // subscription or registered the receiver.
    if (feedSubscription != null) {
      feedSubscription.b();
    }
    if (receiverRegistered) {
      unregisterReceiver(statusReceiver);
      receiverRegistered = false;
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.screen, menu);

    // Kept so the hardware menu key can trigger the overflow item in onKeyUp.
    optionsMenu = menu;
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onKeyUp(final int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        if (optionsMenu != null) {
          // Routes the menu key through onOptionsItemSelected with the overflow id, which opens
          // the same popup as the toolbar button.
          optionsMenu.performIdentifierAction(R.id.menu_overflow, 0);
        }
        break;
      default:
        break;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Items handled here return true, and anything else defers to the superclass result.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_search:
        ShouApplication.trackEvent(this, "User navigation", "Search viewed", "HOME");
        startActivity(new Intent(this, SearchActivity.class));
        break;
      case R.id.action_message:
        MessageActivity.start(this);
        ShouApplication.trackEvent(this, "User navigation", "Notification viewed", "HOME");
        break;
      case R.id.menu_overflow:
        showOverflowMenu();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private void showOverflowMenu() {
    View anchor = findViewById(R.id.menu_overflow);
    // The popup and its adapter are built once and reused until onStop clears them, so the header
    // keeps the user captured when the popup was built.
    if (overflowPopup == null) {
      overflowPopup = new ListPopupWindow(this);
      overflowPopup.a(true);

      Drawable popupBg = android.support.v4.b.b_2.a(this,
          R.drawable.abc_popup_background_mtrl_mult);
      overflowPopup.a(popupBg);
      overflowPopup.setAdapter(new OverflowMenuAdapter(this, user));
      overflowPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
          // Index 0 is the adapter's profile header, and indexes 1 to 4 match the four strings in
          // OverflowMenuAdapter shifted by one. For example, tapping the third row, index 2, opens
          // settings.
          switch (index) {
            case 0:
              ProfileActivity.start(ScreenActivity.this, user.id);
              ShouApplication.trackEvent(ScreenActivity.this, "User navigation", "Profile viewed",
                  "HOME");
              break;
            case 1:
              RecordingsActivity.launch(ScreenActivity.this);
              ShouApplication.trackEvent(ScreenActivity.this, "User navigation", "Local video viewed",
                  "HOME");
              break;
            case 2:
              SettingsActivity.launch(ScreenActivity.this, 0);
              ShouApplication.trackEvent(ScreenActivity.this, "User navigation", "Settings viewed",
                  "HOME");
              break;
            case 3:
              sendFeedback();
              break;
            case 4:
              PermissionUtil.showHowTo(ScreenActivity.this, getString(R.string.how_to_broadcast));
              break;
          }
          if (overflowPopup != null) {
            overflowPopup.i();
          }
        }
      });
      overflowPopup.e(getResources().getDimensionPixelSize(R.dimen.overflow_width));
      overflowPopup.c(-b().b());
      overflowPopup.a(anchor);

      anchor.setOnTouchListener(overflowPopup.b(anchor));
    }
    if (overflowPopup != null) {
      if (overflowPopup.k()) {
        overflowPopup.i();
      } else {
        overflowPopup.c();
      }
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fab_mirror: {
        RecordActivity.launch(this, 0);
        break;
      }
      case R.id.fab_record: {
        RecordActivity.launch(this, 1);
        break;
      }
      case R.id.fab_broadcast: {
        RecordActivity.launch(this, 2);
        break;
      }
    }
    // Runs for every tap, so the menu is already closed when the user comes back.
    mFloatingActionMenu.close(false);
  }

  @Override public void onFabHideRequested() {
    hideFab();
  }

  @Override public void onFabShowRequested() {
    showFab();
  }

  /**
   * One holder class serves both row types: header rows fill avatar, displayName and username, and
   * plain rows fill only title.
   */
  static class OverflowViewHolder {
    public ImageView avatar;
    public TextView displayName;
    public TextView username;

    public TextView title;
  }

  private class OverflowMenuAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    private String[] items;

    private User user;

    public OverflowMenuAdapter(Context context, User user) {
      this.inflater = LayoutInflater.from(context);
      this.context = context;
      this.user = user;
      items = new String[] {
          getString(R.string.menu_recordings),
          getString(R.string.menu_settings),
          getString(R.string.menu_feedback),
          getString(R.string.menu_how_to_record)
      };
    }

    @Override public int getCount() {
      // Adds one extra row for the profile header at position 0, so four items give five rows.
      return items.length + 1;
    }

    @Override public Object getItem(int position) {
      return null;
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public int getViewTypeCount() {
      return 2;
    }

    @Override public int getItemViewType(int position) {
      // Position 0 uses the header layout and every other position a text row. The count of 2 view
      // types lets the list recycle each kind separately.
      return position == 0 ? 0 : 1;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      switch (getItemViewType(position)) {
        case 0:
          OverflowViewHolder header;
          if (convertView == null) {
            header = new OverflowViewHolder();
            convertView = inflater.inflate(R.layout.overflow_menu_header, parent, false);
            header.avatar = (ImageView) convertView.findViewById(R.id.profile_avatar);
            header.displayName = (TextView) convertView.findViewById(R.id.profile_display_name);
            header.username = (TextView) convertView.findViewById(R.id.profile_username);
            convertView.setTag(header);
          } else {
            header = (OverflowViewHolder) convertView.getTag();
          }

          // An empty display name hides that line, leaving only the username under the avatar.
          if (TextUtils.isEmpty(user.display_name)) {
            header.displayName.setVisibility(View.GONE);
          } else {
            header.displayName.setText(user.display_name);
          }
          header.username.setText(user.username);

          // Picasso loads the avatar into the header, fitted to the view's size, and shows the
          // placeholder until the image arrives.
          Picasso.with(context)
              .load(user.avatar.small_url)
              .placeholder(R.drawable.person_image_empty)
              .fit()
              .into(header.avatar);
          break;
        case 1:
          OverflowViewHolder item;
          if (convertView == null) {
            item = new OverflowViewHolder();
            convertView = inflater.inflate(R.layout.overflow_menu_item, parent, false);
            item.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(item);
          } else {
            item = (OverflowViewHolder) convertView.getTag();
          }

          // Row positions start after the header, so position 1 shows items[0], the recordings
          // entry.
          item.title.setText(items[position - 1]);
          break;
      }
      return convertView;
    }
  }

  /**
   * The callback stores each page position it receives under LAST_TAB.
   */
  ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override public void b(int position) {
      prefs.edit().putInt("LAST_TAB", position).apply();
    }
  };

  // Swaps the two tabs for right-to-left layouts.
  private int mapTabPosition(int position) {
    // Only 0 and 1 are swapped, and only in right-to-left layouts; any other position is returned
    // unchanged. Example: in right-to-left, pager page 0 maps to 1, so the adapter puts the games
    // fragment there and feed on page 1.
    switch (position) {
      case 0:
        if (PermissionUtil.isRtl()) {
          return 1;
        } else {
          return 0;
        }
      case 1:
        if (PermissionUtil.isRtl()) {
          return 0;
        } else {
          return 1;
        }
    }
    return position;
  }

  public class TabPagerAdapter extends t implements TabBarView.IconTabProvider {
    /**
     * Indexed by the mapped position: 0 is the feed icon and 1 the games icon, the same order as
     * the fragments and titles.
     */
    private int[] tabIcons = {
        R.drawable.ic_action_home,
        R.drawable.ic_action_game,
    };

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public int getCount() {
      return 2;
    }

    /**
     * Each fragment gets this activity as its listener so it can ask the action menu to hide or
     * show. The feed fragment is also kept in feedFragment for push refreshes.
     */
    @Override public Fragment a(int position) {
      BaseFragment2 fragment = null;
      switch (mapTabPosition(position)) {
        case 0:
          feedFragment = FeedFragment.newInstance(user.id);
          feedFragment.setFabListener(ScreenActivity.this);
          fragment = feedFragment;
          break;
        case 1:
          GameFragment gameFragment = GameFragment.newInstance(user.id);
          gameFragment.setFabListener(ScreenActivity.this);
          fragment = gameFragment;
          break;
      }
      return fragment;
    }

    @Override public int getPageIconResId(int position) {
      return tabIcons[mapTabPosition(position)];
    }

    @Override  public CharSequence getPageTitle(int position) {
      // Titles are upper-cased with the device's default locale.
      Locale locale = Locale.getDefault();
      CharSequence title = null;
      switch (mapTabPosition(position)) {
        case 0:
          title = getString(R.string.tab_feed).toUpperCase(locale);
          break;
        case 1:
          title = getString(R.string.tab_games).toUpperCase(locale);
          break;
      }
      return title;
    }
  }

  private void sendFeedback() {
    // Builds a mail share intent: the message/rfc822 type asks for mail apps, and the subject
    // carries the app version. The body leaves blank lines above a separator followed by device
    // details.
    Intent emailIntent = new Intent(Intent.ACTION_SEND);

    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "hello@mail.example" });
    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
        "App[" + AppInstallUtils.getVersionName(this) + "] feedback");
    emailIntent.putExtra(Intent.EXTRA_TEXT,
        "\n\n\n\n-----------------" + DeviceUtil.getDeviceInfo(this));

    emailIntent.setType("message/rfc822");
    startActivity(Intent.createChooser(emailIntent,
        getString(R.string.activity_screen_choose_email)));
  }

  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      // Broadcasts that arrive while the screen is finishing are ignored, so a closing screen's
      // action menu is not touched.
      if (isFinishing()) {
        return;
      }
      final String action = intent.getAction();
      if ("com.zenmelix.shou.worker.STATUS_CHANGED".equals(action)) {
        // Status 0 clears the recording look, and status 2 closes the menu and shows the recording
        // state. A missing extra reads as 99 and, like any other value, changes nothing.
        switch (intent.getIntExtra("status", 99 /* dummy */)) {
          case 0:
            mFloatingActionMenu.resetRecordingState();
            break;
          case 2:
            mFloatingActionMenu.close(true);
            mFloatingActionMenu.showRecordingState(new KeyValueStore(ScreenActivity.this));
            break;
          default:
            break;
        }
      }
    }
  };

  private boolean checkPlayServices() {
    final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    final int resultCode = api.isGooglePlayServicesAvailable(this);
    // Any result other than success returns false; the two branches differ only in the log line.
    if (resultCode != ConnectionResult.SUCCESS) {
      if (api.a(resultCode)) {
        Log.i("ScreeenActivity", "This Google play service error");
      } else {
        Log.i("ScreeenActivity", "This device is not supported.");
      }
      return false;
    }
    return true;
  }

  private void startRegistration() {
    final Intent intent = new Intent(this, RegistrationIntentService.class);
    startService(intent);
  }

  private void handleVersionUpgrade() {
    // A stored version of 0 on first launch, or any version below the running version code, counts
    // as an upgrade. A running NGLScreen is then stopped and the current code stored, so this runs
    // once per new version.
    int lastInstalledVersion = prefs.getInt("VERSION", 0);
    if (lastInstalledVersion < AppInstallUtils.getVersionCode(this)) {
      if (NGLScreen.isRunning()) {
        NGLScreen.stop();
      }
      prefs.edit().putInt("VERSION", AppInstallUtils.getVersionCode(this)).apply();
    }
  }

  private void showRatingIfEligible() {
    // Show rating chooser if necessary!
    if (PermissionUtil.isSystemCaptureSupported() && !prefs.getBoolean("RATING", false)) {
      // The first call stores the current time as the install time, so the 7-day wait counts from
      // the first eligible launch.
      long installTime = prefs.getLong("INSTALL_TIME", 0);
      if (installTime == 0) {
        installTime = System.currentTimeMillis();
        prefs.edit().putLong("INSTALL_TIME", installTime).apply();
      }

      // Integer division truncates: 7 days minus a second gives 6, and 7,199,999 streamed
      // milliseconds give 1 hour, so neither qualifies. Example: installed 8 days ago with
      // 7,200,000 ms streamed gives 8 and 2, and the dialog shows.
      long installDays = (System.currentTimeMillis() - installTime) / 1000 / 60 / 60 / 24;
      long streamHours = user.stream_milliseconds / 1000 / 60 / 60;

      if (installDays >= 7 && streamHours >= 2) {
        RatingFragment dialog = RatingFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "Rating");
      }
    }
  }

  private void requestBroadcastPermission() {
    // When NGLScreen already runs, the menu appears at once; otherwise it appears only from the
    // start callback. A failure instead shows an indefinite permission tip while PERMISSION_TIP is
    // true.
    if (NGLScreen.isRunning()) {
      mFloatingActionMenu.setVisibility(View.VISIBLE);
    } else {
      NGLScreen.start(getApplicationContext(), new NGLScreen.Callback() {
        @Override public void onStarted() {
          mFloatingActionMenu.setVisibility(View.VISIBLE);
        }

        @Override public void onFailed() {
          if (prefs.getBoolean("PERMISSION_TIP", true)) {
            final Snackbar snackbar = Snackbar.make(mScreenLayout,
                R.string.toast_need_permission_broadcast, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.toast_how_to_broadcast, howToListener);

            final View sbView = snackbar.a();
            ((TextView) sbView.findViewById(R.id.snackbar_text))
                .setTextColor(android.graphics.Color.WHITE);

            snackbar.b();
          }
        }
      });
    }
  }

  /**
   * Opens this screen with a plain intent carrying no extras, so neither the from-service nor the
   * from-push path is taken.
   */
  public static void start2(Context context) {
    Intent intent = new Intent(context, ScreenActivity.class);
    context.startActivity(intent);
  }
}
