/*
 * Runs a floating chat panel drawn over other apps during a screen broadcast. It shows the
 * broadcast's live messages, view and like counts, elapsed recording time, toolbar toggles for
 * camera, microphone and privacy, and a box for sending chat. attach must run first: it adds the
 * overlay windows, binds the views, restores toggle states from the key-value store, registers on
 * the event bus and joins the realtime channel for the account's id. After that, show, dismiss,
 * stop and release handle visibility and teardown. Bus events feed the shared messages list that
 * the inner adapter renders, while focus and global-layout callbacks resize the bottom panel
 * around the soft keyboard.
 */
package tv.shou.android.widget.bubble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.CountEvent;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.events.NotificationEvent;
import tv.shou.android.events.TaggedEvent;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.Notification;
import tv.shou.android.api.model.User;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.EmojiUtils;
import tv.shou.android.util.GiftImageUtils;
import tv.shou.android.util.SafeLinkMovementMethod;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.TextBadges;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.service.ScreenBroadcasts;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.account.BanListActivity;
import tv.shou.android.ui.account.ModeratorListActivity;
import tv.shou.android.ui.record.RecordActivity;
import tv.shou.android.widget.FlowLayout;
import tv.shou.android.widget.SessionFrameLayout;

public class BubbleContent implements View.OnClickListener, View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, SessionFrameLayout.KeyEventListener {

    @BindView(R.id.header)
    Toolbar mToolBar;
    @BindView(R.id.views)
    TextView mViewsTv;
    @BindView(R.id.likes)
    TextView mLikesTv;
    @BindView(R.id.time)
    Chronometer mTimeView;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.progress_container)
    View mProgressContainer;
    @BindView(R.id.bottom_layout)
    View mBottomLayout;
    @BindView(R.id.msg_text)
    EditText mSendText;
    @BindView(R.id.send_btn)
    ImageButton mSendBtn;

    /**
     * Root view inflated in attach and added as an overlay window; its key events come back
     * through handleKeyEvent.
     */
    SessionFrameLayout contentLayout;

    private Context context;
    /**
     * Created only below API 26, as a separate full-screen background window placed behind
     * contentLayout; a tap on it dismisses the panel.
     */
    private View overlayView;
    private WindowManager windowManager;
    private SharedPreferences prefs;
    private KeyValueStore settings;
    /**
     * Display size captured once in attach; every landscape/portrait decision compares x with y,
     * so a later rotation is not reflected.
     */
    private Point screenSize;
    /**
     * Floating window size in pixels; in portrait attach also adds the status bar height to it,
     * and setZoom and show use that total.
     */
    private int floatingSize;

    private User user;
    private MessageAdapter adapter;
    /**
     * Backing list for MessageAdapter; trimMessages cuts it to the newest 100 entries once it
     * grows past 200.
     */
    protected ArrayList<Msg> messages = new ArrayList<>();
    private BubbleBottomDialog userDialog;
    /**
     * True when the last row was visible at the end of the latest scroll; addMessage scrolls to
     * new rows only while it is set.
     */
    private boolean autoScroll = true;
    private boolean micOn = true;
    private boolean cameraOn;
    private boolean privacyMode;
    /**
     * Set when a code 4 event closes the panel, so that stop skips posting TaggedEvent(1) once
     * before clearing it again.
     */
    private boolean closedByEvent;
    /**
     * When true, the next show call skips the entrance springs, TaggedEvent(0) and the camera
     * pause, then clears the flag.
     */
    private boolean skipNextAnimation;

    /**
     * Usage counters returned by getCounters: camera counts only turn-ons, privacy counts only
     * enables, mic counts only mutes.
     */
    private int cameraToggleCount;
    private int privacyToggleCount;
    private int micToggleCount;
    /**
     * Incremented on every show call, even when the panel is already visible.
     */
    private int showCount;

    /**
     * The first focus on the text box uses a fixed height, because keyboardOffset has not been
     * measured yet.
     */
    private boolean firstFocus = true;
    /**
     * Size of the bottom panel measured after its first layout; it is the spring start offset in
     * show and the height restored when the keyboard closes.
     */
    private int bottomWidth;
    private int bottomHeight;
    /**
     * Pixels hidden by the soft keyboard, measured once on the first focus and reused for later
     * focuses.
     */
    private int keyboardOffset;
    /**
     * True while this object is registered as a global layout listener on mBottomLayout.
     */
    private boolean layoutListening;
    private SystemDialogWatcher keyboardWatcher;
    /**
     * Allocated in the first delayed focus callback; the layout listener is registered only after
     * that, so onGlobalLayout never sees it null.
     */
    private Rect visibleFrame;

    /**
     * Must be called once before any other method; it sets up windows, views, restored state,
     * listeners and bus and realtime subscriptions.
     */
    public void attach(Context context) {
        this.context = context;

        screenSize = new Point();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        floatingSize = context.getResources().getDimensionPixelSize(R.dimen.floating_window_size);
        // In portrait (x <= y) the status bar height is added, so later margins clear both the bar
        // and the floating window.
        if (screenSize.x <= screenSize.y ) {
            floatingSize += StatusBarUtils.getStatusBarHeight(context);
        }

        contentLayout = (SessionFrameLayout) LayoutInflater.from(context).inflate(R.layout.activity_content, null, false);
        contentLayout.setDispatchKeyEventListener(this);
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(context);
        int type;
        // On API 26 and above only the content window is added, as TYPE_APPLICATION_OVERLAY. Older
        // versions first add a full-screen background window shifted up by the status bar height
        // so it also covers the bar; being added first, it sits beneath the content window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayView = new View(context);
            overlayView.setBackgroundResource(R.color.window_msg_list_background);
            overlayView.setOnClickListener(this);
            addOverlayView(overlayView, 0, -statusBarHeight, screenSize.x, screenSize.y, WindowManager.LayoutParams.TYPE_PHONE);
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        addOverlayView(contentLayout, 0, 0, screenSize.x, screenSize.y, type);
        // Lets the content window take focus in touch mode.
        contentLayout.setFocusableInTouchMode(true);

        // Binding has to follow the inflate above and precede every use of the @BindView fields
        // below.
        ButterKnife.bind(this, contentLayout);

        settings = new KeyValueStore();
        user = new UserAPI().getAccount();
        adapter = new MessageAdapter();
        // Only the "preference_key_label" entry of this file is read, in shareCastLink.
        prefs = context.getSharedPreferences("games", 0);

        // Landscape gets a top margin of just the status bar. Portrait also adds floatingSize,
        // which already contains the bar: a 24px bar and a 200px window give 24 + 224 = 248px.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBottomLayout.getLayoutParams();
        if (screenSize.x > screenSize.y) {
            params.setMargins(0, StatusBarUtils.getStatusBarHeight(context), 0, 0);
        } else {
            params.setMargins(0, StatusBarUtils.getStatusBarHeight(context) + floatingSize, 0, 0);
        }
        mBottomLayout.setLayoutParams(params);

        mToolBar.inflateMenu(R.menu.menu_content);
        mToolBar.setOnMenuItemClickListener(menuItemListener);

        // Counts from the stored recording start time; without one the base is now, so the timer
        // starts at zero.
        mTimeView.setBase(settings.getLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime()));
        mTimeView.start();

        MenuItem camera = mToolBar.getMenu().findItem(R.id.menu_camera);
        cameraOn = settings.getBoolean("key_camera_open", false);
        updateCameraItem(camera);
        // Camera-on state enlarges the reserved floating area by 1.5x so the panel makes room for
        // it.
        setZoom(cameraOn ? 1.5f : 1.0f);

        MenuItem privacy = mToolBar.getMenu().findItem(R.id.menu_privacy);
        // Mode 2 means privacy off; any other stored value, including 1 from enablePrivacy, counts
        // as on.
        privacyMode = settings.getInt("key_streaming_privacy_mode", 2) != 2;
        updatePrivacyItem(privacy);

        MenuItem microphone = mToolBar.getMenu().findItem(R.id.menu_mic);
        micOn = settings.getBoolean("key_mic_open", true);
        updateMicItem(microphone);

        mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action sends; other actions return false and get the
                // default handling.
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }

                sendMessage();
                return true;
            }
        });

        mSendText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back pressed while typing hides the panel without destroying it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    BubbleContent.this.dismiss(false);
                    return true;
                }
                return false;
            }
        });
        mSendText.setOnFocusChangeListener(this);
        // Starts without focus, so the keyboard does not open and onFocusChange is not triggered
        // during setup.
        mSendText.clearFocus();

        android.support.v4.graphics.drawable.DrawableCompat.setAutoMirrored(mSendBtn.getDrawable(), true);
        mSendBtn.setOnClickListener(sendClickListener);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Recomputed when scrolling settles: with 50 rows, stopping with row 49 visible
                // turns autoScroll on, and stopping higher turns it off.
                autoScroll = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        // Posted so the size is read after the first layout pass, when width and height are no
        // longer zero.
        mBottomLayout.post(new Runnable() {
            public void run() {
                bottomWidth = mBottomLayout.getWidth();
                bottomHeight = mBottomLayout.getHeight();
            }
        });

        keyboardWatcher = new SystemDialogWatcher(context);
        // Home and recent-apps presses both hide the panel without destroying it.
        keyboardWatcher.setListener(new SystemDialogWatcher.HomeKeyListener() {
            public void onHomeKey() {
                dismiss(false);
            }

            public void onRecentApps() {
                dismiss(false);
            }
        });
        keyboardWatcher.start();

        // release reverses both steps: it unregisters from the bus and leaves the realtime channel
        // for the same user id.
        BusHolder.getBus().register(this);
        RealtimeService.startJoin(context, user.id);
    }

    /**
     * Makes the panel visible, posts a code 2 MessageEvent for the account's id and, unless
     * skipped, runs the entrance animation and pauses the camera.
     */
    public void show() {
        showCount++;
        if (contentLayout.getVisibility() != View.VISIBLE) {
            contentLayout.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (overlayView.getVisibility() != View.VISIBLE) {
                overlayView.setVisibility(View.VISIBLE);
            }
        }

        showMessageList();
        BusHolder.getBus().post(new MessageEvent(2, user.id, new Msg()));

        if (skipNextAnimation) {
            skipNextAnimation = false;
        } else {
            // The bottom panel springs from scale 0, offset toward the floating window, back to
            // its place. A 1080px wide panel with floatingSize 224 starts at x = (1080 - 224) / 2
            // = 428 with integer division, and y = -bottomHeight / 2.
            android.support.animation.SpringAnimation translationXAnim = new android.support.animation.SpringAnimation(mBottomLayout, android.support.animation.SpringAnimation.TRANSLATION_X, 0.0f);
            android.support.animation.SpringAnimation translationYAnim = new android.support.animation.SpringAnimation(mBottomLayout, android.support.animation.SpringAnimation.TRANSLATION_Y, 0.0f);
            translationXAnim.setStartValue((float) ((bottomWidth - floatingSize) / 2));
            translationYAnim.setStartValue((float) (-bottomHeight / 2));
            // Damping 1.0 with high stiffness moves the position quickly without overshoot, while
            // the scale springs (stiffness 200, damping 0.75) are slower and overshoot slightly.
            translationXAnim.getSpring().setDampingRatio(1.0f).setStiffness(1500.0f);
            translationYAnim.getSpring().setDampingRatio(1.0f).setStiffness(1500.0f);

            android.support.animation.SpringAnimation fadeAnim = new android.support.animation.SpringAnimation(mBottomLayout, android.support.animation.SpringAnimation.SCALE_X, 1.0f);
            android.support.animation.SpringAnimation scaleAnim = new android.support.animation.SpringAnimation(mBottomLayout, android.support.animation.SpringAnimation.SCALE_Y, 1.0f);
            fadeAnim.setStartValue(0.0f);
            scaleAnim.setStartValue(0.0f);
            fadeAnim.getSpring().setStiffness(200.0f).setDampingRatio(0.75f);
            scaleAnim.getSpring().setStiffness(200.0f).setDampingRatio(0.75f);

            fadeAnim.start();
            scaleAnim.start();
            translationXAnim.start();
            translationYAnim.start();

            BusHolder.getBus().post(new TaggedEvent(0));
            ScreenWorkerService.requestPauseCamera(context);
        }
    }

    /**
     * Cleanup for a non-destroying close: closes any open user dialog, reports the close on the
     * bus unless an event caused it, and asks the worker service to refresh the camera.
     */
    public void stop() {
        if (userDialog != null) {
            userDialog.dismiss();
        }

        if (!closedByEvent) {
            BusHolder.getBus().post(new TaggedEvent(1));
        }
        closedByEvent = false;

        ScreenWorkerService.requestRefreshCamera(context);
    }

    /**
     * Removes both windows, stops the watcher, empties the chat and leaves the channel.
     * WindowManager.removeView throws for a view that is not attached, so this must run only once
     * after attach.
     */
    public void release() {
        windowManager.removeView(contentLayout);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            windowManager.removeView(overlayView);
        }
        keyboardWatcher.stop();
        adapter.clearMessages();
        RealtimeService.startLeave(context, user.id);
        BusHolder.getBus().unregister(this);
    }

    /**
     * Hides the windows first; destroy true tears everything down through release, false only
     * through stop, so show can bring the panel back later.
     */
    public void dismiss(boolean destroy) {
        contentLayout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            overlayView.setVisibility(View.GONE);
        }
        if (destroy) {
            release();
        } else {
            stop();
        }
    }

    /**
     * Code 4 closes the panel and marks it as event-closed so that stop does not post
     * TaggedEvent(1) back. Code 5 carries a Float zoom factor. Other codes are ignored.
     */
    @Subscribe
    public void onContentEvent(TaggedEvent contentEvent) {
        if (contentEvent.code == 4) {
            closedByEvent = true;
            dismiss(false);
        } else if (contentEvent.code == 5) {
            setZoom(((Float) contentEvent.payload).floatValue());
        }
    }

    /**
     * Only code 1 events for this broadcaster's id are used; a single message takes priority over
     * a list when both are set.
     */
    @Subscribe
    public void onMsgChanged(MessageEvent messageEvent) {
        switch (messageEvent.code) {
            case 1:
                if (TextUtils.equals(messageEvent.text, user.id)) {
                    if (messageEvent.message != null) {
                        adapter.addMessage(messageEvent.message);
                    } else if (messageEvent.messages != null) {
                        adapter.addMessages(messageEvent.messages);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The view count is updated only for notifications tagged with this user's id, but like
     * notifications apply whatever their tag. A like count of zero hides the label.
     */
    @Subscribe
    public void onNotification(NotificationEvent notificationEvent) {
        Notification n = notificationEvent.notification;
        if (n != null) {
            if ("view".equals(n.type) &&
                    TextUtils.equals(notificationEvent.tag, user.id)) {
                mViewsTv.setText(StringUtils.formatCount(n.views_count));
            }
            if ("like".equals(n.type)) {
                if (n.likes_count == 0) {
                    mLikesTv.setVisibility(View.GONE);
                } else {
                    if (mLikesTv.getVisibility() != View.VISIBLE) {
                        mLikesTv.setVisibility(View.VISIBLE);
                    }
                    mLikesTv.setText(StringUtils.formatCount(n.likes_count));
                }

            }
        }
    }

    /**
     * Puts a view in its own window anchored at the top-left, so x and y are offsets from that
     * corner. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
     */
    private void addOverlayView(View v, int x, int y, int width, int height, int type) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                type,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = x;
        params.y = y;
        windowManager.addView(v, params);
    }

    /**
     * Stores the mic state and shows the matching icon; the title names the opposite action, such
     * as close while the mic is on.
     */
    private void updateMicItem(MenuItem menuItem) {
        settings.putBoolean("key_mic_open", micOn);
        menuItem.setIcon(micOn ? R.drawable.ic_msg_mic : R.drawable.ic_msg_close_mic);
        menuItem.setTitle(micOn ? R.string.menu_content_mic_close : R.string.menu_content_mic_open);
    }

    private void updateCameraItem(MenuItem menuItem) {
        settings.putBoolean("key_camera_open", cameraOn);
        menuItem.setIcon(cameraOn ? R.drawable.ic_msg_camera : R.drawable.ic_msg_close_camera);
        menuItem.setTitle(cameraOn ? R.string.menu_content_camera_close : R.string.menu_content_camera_open);
    }

    /**
     * Unlike the mic and camera helpers this only updates the item; the privacy mode is stored by
     * enablePrivacy and disablePrivacy.
     */
    private void updatePrivacyItem(MenuItem menuItem) {
        menuItem.setIcon(privacyMode ? R.drawable.ic_msg_privacy : R.drawable.ic_msg_close_privacy);
        menuItem.setTitle(privacyMode ? R.string.menu_content_privacy_manul : R.string.menu_content_privacy_close);
    }

    private void refreshPrivacyItem() {
        MenuItem privacy = mToolBar.getMenu().findItem(R.id.menu_privacy);
        updatePrivacyItem(privacy);
    }

    /**
     * Handles the toolbar menu and returns true for every item, including unknown ones.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_stop_broadcast:
                    RecordActivity.startFromContext((Context) BubbleContent.this.context);
                    dismiss(false);
                    break;
                case R.id.menu_share:
                    // Sharing happens only when a cast id has been stored; otherwise the tap does
                    // nothing and the panel stays open.
                    String link = settings.getString("CastId", null);
                    if (!TextUtils.isEmpty(link)) {
                        dismiss(false);
                        shareCastLink(link);
                    }
                    break;
                case R.id.menu_privacy:
                    // fromSettings is false, so the change is stored, broadcast and counted.
                    setPrivacy(!privacyMode, false);
                    break;
                case R.id.menu_moderatorlist:
                    ModeratorListActivity.start(BubbleContent.this.context, user.id);
                    dismiss(false);
                    break;
                // Flips the camera, stores it, resizes the panel for the 1.5x floating window and
                // posts TaggedEvent 2 (on) or 3 (off).
                case R.id.menu_camera:
                    cameraOn = !cameraOn;
                    updateCameraItem(menuItem);
                    if (cameraOn) {
                        cameraToggleCount++;
                        setZoom(1.5f);
                        BusHolder.getBus().post(new TaggedEvent(2));
                    } else {
                        setZoom(1.0f);
                        BusHolder.getBus().post(new TaggedEvent(3));
                    }
                    break;
                // Unmuting and muting are sent as package-local broadcasts; only muting increments
                // the counter.
                case R.id.menu_mic:
                    micOn = !micOn;
                    updateMicItem(menuItem);
                    if (micOn) {
                        sendResumeBroadcast(context);
                    } else {
                        micToggleCount++;
                        sendMuteBroadcast(context);
                    }
                    break;
                case R.id.menu_banlist:
                    BanListActivity.start(BubbleContent.this.context, user.id);
                    dismiss(false);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Taking focus on the root briefly pulls focus off the text box, and focusable-in-touch-mode
     * is then turned off before the panel hides.
     */
    @OnClick(R.id.empty_area)
    void onEmptyAreaClick() {
        contentLayout.setFocusableInTouchMode(true);
        contentLayout.requestFocus();
        contentLayout.setFocusableInTouchMode(false);
        dismiss(false);
    }

    /**
     * Resizes the bottom panel to leave room for a floating window scaled by zoomFactor. Landscape
     * narrows the width; portrait moves the top margin and shrinks the height to match. Portrait
     * example: floatingSize 224, zoom 1.5 and a 24px bar give a margin of 336 - 24 + 10dp in
     * pixels.
     */
    public void setZoom(float zoomFactor) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBottomLayout.getLayoutParams();
        if (screenSize.x > screenSize.y) {
            params.width = screenSize.x - (int) (floatingSize * zoomFactor) - DisplayUtils.dpToPx(10.0f);
        } else {
            int topMargin = (int) (floatingSize * zoomFactor);
            if (zoomFactor > 1.0f) {
                topMargin = topMargin - StatusBarUtils.getStatusBarHeight(context) + DisplayUtils.dpToPx(10.0f);
            }
            params.height = screenSize.y - topMargin;
            params.setMargins(0, topMargin, 0, 0);
        }
        mBottomLayout.setLayoutParams(params);
    }

    public static void sendMuteBroadcast(Context context) {
        // setPackage keeps the mute broadcast inside this app's own receivers.
        Intent mIntent = new Intent("tv.shou.android.action.mute_audio");
        mIntent.setPackage(context.getPackageName());
        context.sendBroadcast(mIntent);

    }

    public static void sendResumeBroadcast(Context context) {
        Intent mIntent = new Intent("tv.shou.android.action.resume_audio");
        mIntent.setPackage(context.getPackageName());
        context.sendBroadcast(mIntent);
    }

    /**
     * Stores mode 2 (off), posts CountEvent(2) and tells the screen pipeline to resume sending
     * frames.
     */
    private void disablePrivacy() {
        settings.putInt("key_streaming_privacy_mode", 2);
        BusHolder.getBus().post(new CountEvent(2));
        ScreenBroadcasts.resumeScreen(context);
    }

    /**
     * Stores mode 1, posts CountEvent(1) and tells the screen pipeline to block the screen.
     */
    private void enablePrivacy() {
        settings.putInt("key_streaming_privacy_mode", 1);
        BusHolder.getBus().post(new CountEvent(1));
        ScreenBroadcasts.blockScreen(context);
    }

    private void shareCastLink(String castId) {
        // The share text uses the label from the "games" preferences when it has one, and the
        // generic text without a label otherwise.
        String title = prefs.getString("preference_key_label", null);
        if (TextUtils.isEmpty(title)) {
            SystemUtils.share(context, "text/plain",
                    context.getString(R.string.activity_screen_streaming_share,
                            context.getString(R.string.cast_link, castId)));
        } else {
            SystemUtils.share(context, "text/plain",
                    context.getString(R.string.activity_screen_streaming_share_game,
                            title,
                            context.getString(R.string.cast_link, castId)));
        }
    }

    /**
     * fromSettings true only updates the menu item, with no storage, broadcast or counting; menu
     * toggles pass false and run the full change.
     */
    public void setPrivacy(boolean newPrivacy, boolean fromSettings) {
        privacyMode = newPrivacy;
        refreshPrivacyItem();
        if (!fromSettings) {
            if (privacyMode) {
                privacyToggleCount++;
                enablePrivacy();
            } else {
                disablePrivacy();
            }
        }
    }

    /**
     * The order is fixed: camera, privacy, mic, show.
     */
    public Integer[] getCounters() {
        return new Integer[]{cameraToggleCount, privacyToggleCount, micToggleCount, showCount};
    }

    /**
     * Applies only in portrait when the text box gains focus. The panel is resized at once, then
     * again after 500 ms once the keyboard has settled, and a layout listener is attached to
     * notice the keyboard closing.
     */
    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focus && screenSize.x <= screenSize.y) {
            ViewGroup.LayoutParams params = mBottomLayout.getLayoutParams();
            if (firstFocus) {
                params.height = DisplayUtils.dpToPx(200.0f);
            } else {
                // Later focuses reuse the measured offset, so the panel ends just above the
                // keyboard: top 300 on a 1920px screen with offset 760 gives 860px.
                params.height = screenSize.y - mBottomLayout.getTop() - keyboardOffset;
            }
            mBottomLayout.setLayoutParams(params);

            mSendText.postDelayed(new Runnable() {
                public void run() {
                    if (firstFocus) {
                        firstFocus = false;
                        int offset = mBottomLayout.getTop();
                        visibleFrame = new Rect();
                        contentLayout.getWindowVisibleDisplayFrame(visibleFrame);
                        // height covered by the soft keyboard
                        keyboardOffset = screenSize.y - (visibleFrame.bottom - visibleFrame.top) - StatusBarUtils.getStatusBarHeight(context);

                        ViewGroup.LayoutParams params = mBottomLayout.getLayoutParams();
                        params.height = screenSize.y - offset - keyboardOffset;
                        mBottomLayout.setLayoutParams(params);
                    }
                    // Registered only after visibleFrame exists; layoutListening lets
                    // onGlobalLayout act only while this registration is live.
                    mBottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(BubbleContent.this);
                    layoutListening = true;

                    if (adapter.getItemCount() != 0) {
                        mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 500);
        }
    }

    /**
     * Treats the keyboard as visible while more than 150dp of screen is hidden; once it is gone
     * the panel is restored. With a 1920px screen, a 1860px visible frame and a 60px bar, 0px is
     * hidden, so restoreBottomLayout runs.
     */
    @Override
    public void onGlobalLayout() {
        contentLayout.getWindowVisibleDisplayFrame(visibleFrame);
        boolean keyboardVisible = screenSize.y - (visibleFrame.bottom - visibleFrame.top) - StatusBarUtils.getStatusBarHeight(context) > DisplayUtils.dpToPx(150.0f);

        if (layoutListening && !keyboardVisible) {
            restoreBottomLayout();
        }
    }

    /**
     * The flag is cleared and the listener removed first, so the layout pass triggered by the
     * resize below does not run this again.
     */
    private void restoreBottomLayout() {
        layoutListening = false;
        mSendText.clearFocus();
        mBottomLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        DisplayUtils.hideSoftKeyboard(mSendText);

        ViewGroup.LayoutParams params = mBottomLayout.getLayoutParams();
        // Goes back to the height measured just after attach.
        params.height = bottomHeight;
        mBottomLayout.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Only the background view that exists below API 26 is handled here; a tap on it dismisses
        // the panel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (v == overlayView) {
                dismiss(false);
            }
        }
    }

    /**
     * Gets keys dispatched through SessionFrameLayout; the back key is consumed and hides the
     * panel, and every other key returns false. It checks only the key code, so both the down and
     * up events of one press call dismiss.
     */
    @Override
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dismiss(false);
            return true;
        }
        return false;
    }

    /**
     * The first show swaps the progress placeholder for the list; after that the list stays
     * visible.
     */
    private void showMessageList() {
        if (mRecyclerView.getVisibility() == View.GONE) {
            mProgressContainer.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            sendMessage();
        }
    };

    /**
     * Hides the keyboard and sends the trimmed text with the broadcaster role. Blank text or a
     * missing account sends nothing and leaves the box as it is.
     */
    private void sendMessage() {
        mSendText.clearFocus();
        DisplayUtils.hideSoftKeyboard(mSendText);
        String text = mSendText.getText().toString().trim();
        if (!TextUtils.isEmpty(text) && user != null) {
            mSendBtn.setEnabled(false);
            RealtimeService.startSendMessage(context, user.id, text, "broadcaster");
            // Forces autoScroll so the next message added to the list scrolls into view even if
            // the user had scrolled up.
            autoScroll = true;
            mSendText.setText("");
            mSendBtn.setEnabled(true);
        }
    }

    /**
     * Renders the messages list with two view types: 0 for chat rows (types "msg", "gems" or
     * blank) and 1 for one-line system rows.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Context context = viewGroup.getContext();
            if (i == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.fragment_msg_item_floating, viewGroup, false);
                // Row listeners read the Msg stored in the view's tag during binding, so a
                // recycled row acts on the message it currently shows. Tapping the avatar opens a
                // user dialog that can add an @mention.
                view.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Msg msg = (Msg) view.getTag();
                        if (msg != null) {
                            userDialog = new BubbleBottomDialog(BubbleContent.this.context, R.style.Theme_Shou_BottomSheet, msg.user_id, user.id, null);
                            userDialog.setAtListener(new BubbleBottomDialog.OnAtListener() {
                                public void onAtSelected() {
                                    String at = "@" + msg.user_name + " ";
                                    // The mention is appended only when the text does not already
                                    // end with it, so repeated taps add it once.
                                    if (!mSendText.getText().toString().endsWith(at)) {
                                        mSendText.getText().append(at);
                                    }
                                }
                            });
                            userDialog.show();
                        }
                    }
                });
                view.findViewById(R.id.tv_user).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Msg msg = (Msg) view.getTag();
                        if (msg != null) {
                            String at = "@" + msg.user_name + " ";
                            if (!mSendText.getText().toString().endsWith(at)) {
                                mSendText.getText().append(at);
                            }
                        }
                    }
                });
                return new MessageViewHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.fragment_msg_item_head, viewGroup, false);
                // System rows are sized to the bottom panel's current width.
                view.setLayoutParams(new RecyclerView.LayoutParams(mBottomLayout.getWidth(), RecyclerView.LayoutParams.WRAP_CONTENT));
                return new SystemMessageViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            Context context = vh.itemView.getContext();
            int viewType = getItemViewType(position);
            Msg msg = messages.get(position);
            if (viewType == 0) {
                MessageViewHolder holder = (MessageViewHolder) vh;
                // Gift messages show images built from msg.text in place of the text view.
                if ("gems".equals(msg.type)) {
                    holder.textView.setVisibility(View.GONE);
                    holder.gemsLayout.setVisibility(View.VISIBLE);
                    GiftImageUtils.setGiftImages(context, holder.gemsLayout, msg.text);
                } else {
                    holder.textView.setVisibility(View.VISIBLE);
                    holder.gemsLayout.setVisibility(View.GONE);
                    holder.textView.setText(EmojiUtils.replaceEmojiShortcodes(context, msg.text));
                }
                holder.textView.setText(EmojiUtils.replaceEmojiShortcodes(context, msg.text));
                holder.textView.setMovementMethod(SafeLinkMovementMethod.getInstance(context.getApplicationContext()));
                holder.avatarView.setImageURI(msg.user_avatar_url);
                holder.userView.setText(msg.user_name);
                // The sender's role decides the badge code passed to TextBadges: broadcaster 1,
                // moderator 0, anyone else -1.
                if (TextUtils.equals(msg.role, "broadcaster")) {
                    TextBadges.setBadgeSized(context, holder.userView, 1, 12.0f);
                } else if (TextUtils.equals(msg.role, "moderator")) {
                    TextBadges.setBadgeSized(context, holder.userView, 0, 12.0f);
                } else {
                    TextBadges.setBadgeSized(context, holder.userView, -1, 12.0f);
                }
                holder.avatarView.setTag(msg);
                holder.userView.setTag(msg);
            } else {
                SystemMessageViewHolder holder = (SystemMessageViewHolder) vh;
                // Falls back to user_name when the display name is blank; ban and unban rows use
                // formatted strings, and other system rows show msg.text as is.
                String name = StringUtils.isBlank(msg.user_display_name) ? msg.user_name : msg.user_display_name;
                if ("ban".equals(msg.type)) {
                    holder.textView.setText(context.getString(R.string.msg_ban_user_description, name));
                } else if ("unban".equals(msg.type)) {
                    holder.textView.setText(context.getString(R.string.msg_unban_user_description, name));
                } else {
                    holder.textView.setText(msg.text);
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }


        @Override
        public int getItemViewType(int position) {
            Msg msg = messages.get(position);
            // A blank or missing type counts as a plain chat message.
            return ("msg".equals(msg.type) || "gems".equals(msg.type) || StringUtils.isBlank(msg.type)) ? 0 : 1;
        }

        class MessageViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView avatarView;
            public TextView textView;
            TextView userView;
            FlowLayout gemsLayout;

            MessageViewHolder(View view) {
                super(view);
                avatarView = (SimpleDraweeView) view.findViewById(R.id.avatar);
                textView = (TextView) view.findViewById(R.id.tv_text);
                userView = (TextView) view.findViewById(R.id.tv_user);
                gemsLayout = (FlowLayout) view.findViewById(R.id.gems);
            }
        }

        class SystemMessageViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            SystemMessageViewHolder(View view) {
                super(view);
                textView = (TextView)view;
            }
        }

        public void clearMessages() {
            messages.clear();
            notifyDataSetChanged();
        }

        /**
         * Appends one message and trims the list. The insert is then reported at the last index
         * after trimming: adding the 201st message leaves 100, and row 99 is reported. The list
         * scrolls there only when autoScroll is set.
         */
        public void addMessage(Msg msg) {
            messages.add(msg);
            trimMessages();

            notifyItemInserted(messages.size() - 1);
            if (autoScroll) {
                mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        }

        /**
         * Above 200 entries the oldest are dropped down to 100: with 201 messages, sublist 0..101
         * is cleared.
         */
        public void trimMessages() {
            if (messages.size() > 200) {
                int keepCount = 100;
                messages.subList(0, messages.size() - keepCount).clear();
                notifyDataSetChanged();
            }

        }

        /**
         * Appends a batch and jumps to the last row without animation; unlike addMessage, it
         * neither trims nor checks autoScroll.
         */
        public void addMessages(List<Msg> list) {
            messages.addAll(list);
            notifyItemRangeInserted(messages.size() - list.size(), list.size());
            mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }

    }

}
