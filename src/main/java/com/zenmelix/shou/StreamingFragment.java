/*
 * Shows the controls for a running screen session started through ScreenWorkerService: a stop
 * button, an elapsed-time chronometer, and toggles for popup messages, chat, camera and privacy.
 * The recording type read from the service decides which panels and texts refreshStatusUi shows. A
 * status broadcast receiver, registered for the whole attachment, finishes the activity on status
 * 0 or 5. On any other status it swaps in the setup fragment for record_type once the service
 * reports no session (-1). Sharing polls the user account through FragmentHandler until the cast
 * can be shared. The privacy mode is stored in the key-value store, and its icon is refreshed on
 * each save.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.service.BubbleService;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.ShouAccessibilityService;

import e.f_2;
import e.a.a.a_2;
import e.c.b_2;
import e.h.d_2;

import io.vec.util.PermissionUtil;
import io.vec.util.WeakHandler;
import io.vec.util.kv.KeyValueStore;
import io.vec.util.widget.CircleButton;
import io.vec.util.widget.CircleImageButton;

import tv.shou.android.R;

public class StreamingFragment extends BaseFragment implements View.OnClickListener {

    @Bind(R.id.stop)
    CircleButton mStopBtn;

    @Bind(R.id.chronometer)
    Chronometer mChronometer;

    @Bind(R.id.title)
    TextView mTitleView;

    @Bind(R.id.root_view)
    View mRootView;

    @Bind(R.id.camera_layout)
    View mCameraLayout;

    @Bind(R.id.chat_layout)
    View mChatLayout;

    @Bind(R.id.pop_msg_layout)
    View mPopMsgLayout;

    @Bind(R.id.camera)
    CircleImageButton mCameraButton;

    @Bind(R.id.chat)
    CircleImageButton mChatButton;

    @Bind(R.id.pop_msg)
    CircleImageButton mPopMsgButton;

    @Bind(R.id.privacy)
    CircleImageButton mPrivacyButton;

    @Bind(R.id.circle_panel)
    LinearLayout mCirclePanelView;

    @Bind(R.id.url)
    TextView mUrlView;

    /**
     * Argument from newInstance that picks the fragment switchToModeFragment installs: 0 mirror, 1
     * record, 2 broadcast. It uses a different numbering from the service's recording type in
     * refreshStatusUi, where 0 is recording, 1 and 3 are mirroring and 2 is broadcasting.
     */
    private int recordType;
    private KeyValueStore prefs = null;
    private UserAPI userApi;
    private User user;
    /**
     * Non-null from the start because onDestroyView calls b() on it even when no share fetch ever
     * ran. Each fetch in shareCast replaces it.
     */
    private f_2 subscription = d_2.a();
    private FragmentHandler handler;
    /**
     * Created on first use and set to null on dismiss, so the next show builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences gamePrefs;
    private SharedPreferences daemonPrefs;
    /**
     * Read from the native_daemon preferences; the share menu is inflated only while this is 0.
     */
    private int broadcastType = 0;
    /**
     * Only tracks taps: the first tap always enables the camera, whatever state BubbleService is
     * in.
     */
    private boolean cameraOn = false;
    private boolean popMsgOn = false;
    private Activity activity;
    private BottomSheet bottomSheet;
    /**
     * 0 automatic (accessibility), 1 manual block, 2 off; 2 is also the default when nothing is
     * saved.
     */
    private int privacyMode;
    private Snackbar snackbar;

    public static StreamingFragment newInstance(int recordType) {
        StreamingFragment fragment = new StreamingFragment();
        Bundle args = new Bundle();
        args.putInt("record_type", recordType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance; without arguments getArguments() returns null and
        // this line throws.
        recordType = getArguments().getInt("record_type");
        // activity is already set here because onAttach runs before onCreate.
        userApi = new UserAPI(activity);
        user = userApi.getAccount();
        prefs = new KeyValueStore(activity);
        handler = new FragmentHandler(StreamingFragment.this);
        gamePrefs = activity.getSharedPreferences("games", Context.MODE_PRIVATE);
        daemonPrefs = activity.getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        broadcastType = daemonPrefs.getInt("broadcast_type", 0);
        popMsgOn = AppPreferences.isPopMsgEnabled(activity);

        // The options menu is requested only if the service is broadcasting when the fragment is
        // created.
        if (isBroadcasting()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);
        // Fields must be bound before the listeners below are attached, or those calls hit null
        // fields.
        ButterKnife.bind(this, view);
        mChatButton.setOnClickListener(this);
        mPopMsgButton.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mPrivacyButton.setOnClickListener(this);

        // Restores the last saved privacy mode so the icon matches it on every new view.
        privacyMode = prefs.getInt("key_streaming_privacy_mode", 2);
        updatePrivacyIcon(privacyMode);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshStatusUi();
        if (prefs != null) {
            // The stored start time is in elapsedRealtime terms. For example, a start saved 90,000
            // ms ago shows 01:30. If the key is missing, the default is now, so the chronometer
            // starts at 00:00.
            mChronometer.setBase(prefs.getLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime()));
        }
        mChronometer.start();
    }


    private boolean isBroadcasting() {
        return 2 == ScreenWorkerService.getRecordingType(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isBroadcasting() && broadcastType == 0) {
            // Clears existing items so only the share action from streaming_living_share is shown.
            menu.clear();
            inflater.inflate(R.menu.streaming_living_share, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.action_share) {
            ShouApplication.trackEvent(activity, "Content saving sharing", "Video shared", "STREAMING");
            // The flag must be set first, since shareCast does nothing while it is false.
            shareRequested = true;
            shareCast();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void refreshStatusUi() {
        int recordingType = ScreenWorkerService.getRecordingType(getActivity());
        ((android.support.v7.a.e_2) getActivity()).b().c(R.drawable.ic_arrow_down);

        // Case 0 and cases 1 and 3 hide the chat and popup layouts and use weight sum 2; cases 1
        // and 3 also show the recording URL. Case 2 hides only the camera layout, uses weight sum
        // 3 and shows the user's web URL. Any other value, such as -1, leaves the layout as
        // inflated.
        switch (recordingType) {
            case 0:
                mCirclePanelView.setWeightSum(2.0f);
                mUrlView.setText("");
                mTitleView.setText(R.string.streaming_recording);
                mPopMsgLayout.setVisibility(View.GONE);
                mChatLayout.setVisibility(View.GONE);
                break;

            case 1:
            case 3:
                mCirclePanelView.setWeightSum(2.0f);
                mUrlView.setText(ScreenWorkerService.getRecordingUrl(getActivity()));
                mPopMsgLayout.setVisibility(View.GONE);
                mChatLayout.setVisibility(View.GONE);
                mTitleView.setText(R.string.streaming_mirroring);
                break;

            case 2:
                ((android.support.v7.a.e_2) getActivity()).b().b(12);
                mCirclePanelView.setWeightSum(3.0f);
                mTitleView.setText(R.string.streaming_broadcasting);
                mUrlView.setText(user.web_url);
                mCameraLayout.setVisibility(View.GONE);
                // Set only here because the popup button stays visible only in the broadcasting
                // layout.
                updatePopMsgIcon(popMsgOn);
                break;
        }
    }

    /**
     * Set by the share menu item and cleared when the user cancels the sharing dialog. While
     * false, queued retries run shareCast without effect.
     */
    private boolean shareRequested = false;

    /**
     * Shares the cast link once the cast is at stage 1 with a token. Otherwise it fetches the user again. If
     * the cast is not yet shareable, message 0 comes back here after 2000 ms. Polling stops once
     * the link is shared, shareRequested is cleared, or the fragment is no longer added.
     */
    private void shareCast() {
        if (shareRequested) {
            // Checks the cached user first, so a cast that is already shareable is shared without
            // a network call.
            if (user.cast != null && user.cast.stage == 1 && !TextUtils.isEmpty(user.cast.token)) {
                shareLink(user.cast.token);
            } else {
                // The dialog is cancelable, so cancelling it clears shareRequested and ends the
                // polling.
                showProgressDialog(R.string.activity_screen_streaming_sharing, true);
                subscription = a_2
                        .a(this, userApi.show(user.id))
                        .a(new b_2() {
                            @Override
                            public void call(Object o) {
                                onUserLoaded((User) o);
                            }
                            public void onUserLoaded(User u) {
                                // Caches the fetched user; the next retry checks this copy before
                                // fetching again.
                                user = u;
                                Cast cast = u.cast;
                                if (cast != null && cast.stage == 1 && !TextUtils.isEmpty(cast.token)) {
                                    shareLink(cast.token);
                                } else {
                                    // the cast is not live yet, retry later
                                    handler.sendEmptyMessageDelayed(0, 2000);
                                }
                            }
                        }, new b_2() {
                            @Override
                            public void call(Object o) {
                                onShareError((Throwable)o);
                            }

                            public void onShareError(Throwable throwable) {
                                // An error ends the polling, because no retry message is sent on
                                // this path.
                                dismissProgressDialog();
                                BaseAPI.handlerError(throwable, getActivity());
                            }
                        });
            }
        }
    }

    /**
     * Dismisses the sharing dialog, then builds the share text around the cast link for the token.
     * A saved game label selects the game-specific text, and a missing or empty label selects the
     * generic one.
     */
    private void shareLink(String token) {
        dismissProgressDialog();
        String label = gamePrefs.getString("preference_key_label", null);
        if (TextUtils.isEmpty(label)) {
            PermissionUtil.shareText(getActivity(), "text/plain", getString(R.string.activity_screen_streaming_share, getString(R.string.cast_link, token)));
        } else {
            PermissionUtil.shareText(getActivity(), "text/plain", getString(R.string.activity_screen_streaming_share_game, label, getString(R.string.cast_link, token)));
        }
    }


    /**
     * Acts only when the service reports -1 (no active session). It puts MirrorFragment,
     * RecordFragment or BroadcastFragment into root_container according to recordType; any other
     * recordType adds no fragment.
     */
    private void switchToModeFragment(){
        if (ScreenWorkerService.getRecordingType(getActivity()) == -1) {
            FragmentTransaction fragmentTransaction = getFragmentManager().a();
            ((android.support.v7.a.e_2) getActivity()).b().c(R.drawable.ic_close);
            switch (recordType){
                case 0:
                    fragmentTransaction.b(R.id.root_container, MirrorFragment.newInstance());
                    break;
                case 1:
                    fragmentTransaction.b(R.id.root_container, RecordFragment.newInstance());
                    break;
                case 2:
                    fragmentTransaction.b(R.id.root_container, BroadcastFragment.newInstance());
                    break;
            }
            fragmentTransaction.a().c();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Paired with onDetach, so status broadcasts arrive only while the fragment is attached.
        // The action must match the worker's broadcast exactly.
        activity.registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs while still added, so the dialog is dismissed and cleared before the view goes
        // away.
        dismissProgressDialog();
        subscription.b();
    }


    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the fragment is not added are ignored entirely.
            if (!isAdded()) return;
            if ("com.zenmelix.shou.worker.STATUS_CHANGED".equals(intent.getAction())) {
                // A missing extra gives -1, which takes the default branch.
                int status = intent.getIntExtra("status", -1);
                switch (status) {
                    case 0:
                    case 5:
                        if (isAdded()) {
                            activity.finish();
                        }
                        break;
                    default:
                        // Other statuses try the mode switch, which does nothing while a session
                        // is still active. They also dismiss the stop ticker, which is otherwise
                        // not cancelable.
                        switchToModeFragment();
                        dismissProgressDialog();
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stop:
                // Shows a non-cancelable message for the session being stopped. It stays up until
                // a status broadcast or onDestroyView dismisses it. An unknown type shows nothing
                // but still stops.
                switch (ScreenWorkerService.getRecordingType(getActivity())) {
                    case 0:
                        showTicker(R.string.ticker_recording_stopped);
                        break;
                    case 1:
                        showTicker(R.string.ticker_airplay_stopped);
                        break;
                    case 2:
                        showTicker(R.string.ticker_live_stopped);
                        break;
                    case 3:
                        showTicker(R.string.ticker_browser_stopped);
                        break;
                }
                if(mChronometer != null){
                    mChronometer.stop();
                }
                ScreenWorkerService.toggleRecording(activity);
                break;
            case R.id.pop_msg:
                // Flips the flag, updates the icon, persists the new value and asks the service to
                // show or hide the panel, in that order.
                popMsgOn = !popMsgOn;
                updatePopMsgIcon(popMsgOn);
                AppPreferences.setPopMsgEnabled(activity, popMsgOn);
                if (popMsgOn) {
                    ScreenWorkerService.requestShowPanel(activity);
                } else {
                    ScreenWorkerService.requestHidePanel(activity);
                }
                break;
            case R.id.chat:
                ShouApplication.trackEvent(activity, "Content saving sharing", "Chat", "STREAMING");
                ChatActivity.start(activity, user);
                break;
            case R.id.camera:
                // Enables the camera when cameraOn is false and disables it otherwise, then flips
                // the flag to match.
                if (!cameraOn) {
                    mCameraButton.setImageResource(R.drawable.ic_streaming_camera);
                    BubbleService.enableCamera(activity);
                } else {
                    mCameraButton.setImageResource(R.drawable.ic_streaming_camera_close);
                    BubbleService.disableCamera(activity);
                }
                cameraOn = !cameraOn;
                break;
            case R.id.privacy:
                showPrivacyOptions();
                break;
        }
    }

    private void updatePopMsgIcon(boolean popupMessageVisible) {
        if (popupMessageVisible) {
            mPopMsgButton.setImageResource(R.drawable.ic_streaming_pop_msg);
        } else {
            mPopMsgButton.setImageResource(R.drawable.ic_streaming_pop_msg_close);
        }
    }

    private void showPrivacyOptions() {
        // The sheet is built once and reused, so its listener keeps working on later opens.
        if (bottomSheet == null) {
            bottomSheet = new BottomSheet.Builder(getActivity())
                    .a(R.menu.privacy_options)
                    .a(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.privacy_auto:
                                    // Automatic mode needs the accessibility flag. Without it, the
                                    // screen block is lifted and the accessibility settings
                                    // activity opens with request 100, and onActivityResult
                                    // finishes the choice.
                                    boolean accessibilityOn = prefs.getBoolean("key_accessibility_enable", false);
                                    if (accessibilityOn) {
                                        // In automatic mode the manual block is lifted and mode 0
                                        // is saved by disablePrivacyProtection.
                                        privacyMode = 0;
                                        showPrivacyEnabledSnackbar();
                                        disablePrivacyProtection();
                                    } else {
                                        ShouAccessibilityService.resumeScreen(getActivity());
                                        startActivityForResult(new Intent(activity, AccessibilityAppsActivity.class), 100);
                                    }
                                    break;
                                case R.id.privacy_manul:
                                    // Manual mode blocks the screen. The indefinite snackbar's
                                    // close action runs manualCloseListener, which returns to mode
                                    // 2.
                                    privacyMode = 1;
                                    snackbar = Snackbar.make(mRootView, getString(R.string.streaming_privacy_protection_open), Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getString(R.string.streaming_privacy_protection_close), manualCloseListener);
                                    ((TextView)snackbar.a().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                                    snackbar.b();
                                    enablePrivacyProtection();
                                    break;
                                case R.id.privacy_close:
                                    // Turning privacy off lifts the block and saves mode 2, with a
                                    // long-lasting informational snackbar.
                                    privacyMode = 2;
                                    snackbar = Snackbar.make(mRootView, getString(R.string.streaming_privacy_toast_info), Snackbar.LENGTH_LONG);
                                    ((TextView) snackbar.a().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                                    snackbar.b();
                                    disablePrivacyProtection();
                                    break;
                            }
                        }
                    }).a();
        }
        bottomSheet.show();
    }

    /**
     * Snackbar action that reopens the accessibility settings with the same request code 100.
     */
    private View.OnClickListener accessibilityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(activity, AccessibilityAppsActivity.class), 100);
        }
    };

    private View.OnClickListener manualCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            privacyMode = 2;
            disablePrivacyProtection();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            boolean accessibilityOn = prefs.getBoolean("key_accessibility_enable", false);
            if(accessibilityOn) {
                privacyMode = 0;
                if (requestCode == 100) {
                    showPrivacyEnabledSnackbar();
                }
            } else {
                privacyMode = 2;
            }
            savePrivacyMode();
        }
    }

    private void showPrivacyEnabledSnackbar() {
        snackbar = Snackbar.make(mRootView, getString(R.string.streaming_privacy_protection_open), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.streaming_privacy_settings), accessibilityClickListener);
        ((TextView)snackbar.a().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        snackbar.b();
    }

    private void disablePrivacyProtection() {
        ShouAccessibilityService.resumeScreen(getActivity());
        savePrivacyMode();
    }

    private void enablePrivacyProtection() {
        ShouAccessibilityService.blockScreen(getActivity());
        savePrivacyMode();
    }

    /**
     * Persists and updates the icon together, so the stored mode and the icon never disagree.
     */
    private void savePrivacyMode() {
        prefs.putInt("key_streaming_privacy_mode", privacyMode);
        updatePrivacyIcon(privacyMode);
    }

    /**
     * 0 yellow, 1 green, and 2 or any unknown value the plain icon.
     */
    private void updatePrivacyIcon(int privacyMode) {
        switch (privacyMode) {
            case 0:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy_yellow);
                break;
            case 1:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy_green);
                break;
            case 2:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy);
                break;
            default:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy);
        }
    }

    private void showTicker(int resId) {
        showProgressDialog(resId, false);
    }

    /**
     * The same dialog serves both sharing and stop tickers. The cancel listener is therefore set
     * or cleared on each call, so a non-cancelable ticker never carries the listener that clears
     * shareRequested.
     */
    private void showProgressDialog(int resId, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setCancelable(cancelable);
        if (cancelable) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    shareRequested = false;
                }
            });
        } else {
            progressDialog.setOnCancelListener(null);
        }

        progressDialog.setMessage(getResources().getString(resId));
        progressDialog.show();
    }
    /**
     * Skipped while the fragment is not added, so the dialog reference is kept until a later call.
     */
    private void dismissProgressDialog() {
        if (isAdded()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * getReference() can return null, in which case the message is dropped. Message 0 reruns
     * shareCast only while the fragment is added.
     */
    private static class FragmentHandler extends WeakHandler<StreamingFragment> {
        public FragmentHandler(StreamingFragment instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            StreamingFragment instance = getReference();
            if (instance == null) return;

            if (msg.what == 0) {
                if (instance.isAdded()) {
                    instance.shareCast();
                }
            }
        }
    }
}
