/*
 * Drives the control screen shown while the screen worker service records or broadcasts: it shows
 * elapsed time and the user's web URL, with buttons for camera, chat, pop-up messages, privacy and
 * stop. KeyValueStore supplies the start time, cast id and privacy mode, and the "native_daemon"
 * and "games" preferences supply the broadcast type and the game label. A receiver registered in
 * onAttach listens for worker status broadcasts and either swaps in LiveFragment or finishes the
 * activity. Privacy changes are saved and posted on the event bus as a CountEvent, and any
 * CountEvent reaching the @Subscribe method redraws the privacy icon.
 */
package tv.shou.android.ui.record;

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
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.CountEvent;
import tv.shou.android.service.BubbleService;
import tv.shou.android.service.PrivacyController;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.widget.CircleButton;
import tv.shou.android.widget.CircleImageButton;

public class StreamingFragment extends EventBusFragment implements View.OnClickListener {

    /**
     * Captured in onAttach. onCreate reads preferences through it, which works because the
     * framework attaches a fragment before creating it.
     */
    private Activity activity;
    private SharedPreferences daemonPrefs;
    private SharedPreferences gamesPrefs;
    private KeyValueStore settings = null;

    private UserAPI userApi;
    private User user;


    /**
     * Read from the native_daemon preferences in onCreate, defaulting to 0; only the value 0 lets
     * the share menu appear.
     */
    private int broadcastType = 0;


    @BindView(R.id.stop)
    CircleButton mStopBtn;
    @BindView(R.id.chronometer)
    Chronometer mChronometer;
    @BindView(R.id.title)
    TextView mTitleView;
    @BindView(R.id.root_view)
    View mRootView;
    @BindView(R.id.camera_layout)
    View mCameraLayout;
    @BindView(R.id.chat_layout)
    View mChatLayout;
    @BindView(R.id.pop_msg_layout)
    View mPopMsgLayout;
    @BindView(R.id.camera)
    CircleImageButton mCameraButton;
    @BindView(R.id.chat)
    CircleImageButton mChatButton;
    @BindView(R.id.pop_msg)
    CircleImageButton mPopMsgButton;
    @BindView(R.id.privacy)
    CircleImageButton mPrivacyButton;
    @BindView(R.id.circle_panel)
    LinearLayout mCirclePanelView;
    @BindView(R.id.url)
    TextView mUrlView;

    private ProgressDialog progressDialog;
    private com.cocosw.bottomsheet.BottomSheet privacySheet;
    private Snackbar snackbar;

    /**
     * cameraOn is not persisted and starts false for each new fragment, while popMsgEnabled is
     * loaded from and saved to SettingsStore.
     */
    private boolean cameraOn = false;
    private boolean popMsgEnabled = false;
    /**
     * The last chosen privacy mode. 2 is both the default and the value set when protection is
     * turned off, 1 is set by the manual option, and updatePrivacyIcon also maps 0 to a yellow
     * icon.
     */
    private int privacyMode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userApi = new UserAPI();
        user = userApi.getAccount();
        settings = new KeyValueStore();
        gamesPrefs = activity.getSharedPreferences("games", Context.MODE_PRIVATE);
        daemonPrefs = activity.getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        broadcastType = daemonPrefs.getInt("broadcast_type", 0);
        popMsgEnabled = SettingsStore.isPopMessageEnabled(activity);

        // The options menu is requested only for live sessions, that is, recording type 2.
        if (isLive()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streaming, container, false);
        ButterKnife.bind(this, view);
        mChatButton.setOnClickListener(this);
        mPopMsgButton.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mCameraButton.setOnClickListener(this);
        mPrivacyButton.setOnClickListener(this);
        // Read each time the view is created so that the icon matches the saved mode, defaulting
        // to 2.
        privacyMode = settings.getInt("key_streaming_privacy_mode", 2);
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
        setupToolbar();

        if (settings != null) {
            // The base is the elapsed-realtime value saved when recording started, so the
            // displayed time carries on across fragment recreation; with no saved value the clock
            // starts from zero now.
            mChronometer.setBase(settings.getLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime()));
        }
        mChronometer.start();
    }

    private boolean isLive() {
        return ScreenWorkerService.getRecordingType(getActivity()) == 2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // The menu is cleared first so that nothing from an earlier inflation remains, and Share
        // is added only when the session is live and broadcastType is 0.
        if (isLive() && broadcastType == 0) {
            inflater.inflate(R.menu.streaming_living_share, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Share is reported as handled even when there is no cast id and nothing is shared.
        if (item.getItemId() == R.id.action_share) {
            String castId = settings.getString("CastId", null);
            if (!TextUtils.isEmpty(castId)) {
                shareCastLink(castId);
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_down);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(12);
        mCirclePanelView.setWeightSum(3f);

        mTitleView.setText(R.string.streaming_broadcasting);
        // user comes from getAccount in onCreate, and its web_url is shown in the url view.
        mUrlView.setText(user.web_url);
        mCameraLayout.setVisibility(View.GONE);
        updatePopMsgIcon(popMsgEnabled);
    }

    private void shareCastLink(String castId) {
        String gameName = gamesPrefs.getString("preference_key_label", null);
        // Without a saved game label the generic share text is used; otherwise the game name is
        // included. Both texts wrap the cast link built from castId.
        if (TextUtils.isEmpty(gameName)) {
            SystemUtils.share(getActivity(), "text/plain", getString(R.string.activity_screen_streaming_share, getString(R.string.cast_link, castId)));
        } else {
            SystemUtils.share(getActivity(), "text/plain", getString(R.string.activity_screen_streaming_share_game, gameName, getString(R.string.cast_link, castId)));
        }
    }

    private void showLiveFragment() {
        // Swaps screens only when the worker reports recording type -1, and the replacement is not
        // added to the back stack.
        if (ScreenWorkerService.getRecordingType(getActivity()) == -1) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            transaction.replace(R.id.root_container, LiveFragment.newInstance());
            transaction.disallowAddToBackStack().commit();
        }
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the fragment is not added, and nothing is done then.
            if (!isAdded()) {
                return;
            }

            String action = intent.getAction();
            if ("tv.shou.android.worker.STATUS_CHANGED".equals(action)) {
                int status = intent.getIntExtra("status", -1);

                // Status 0 or 5 closes the hosting activity. Every other value, including the -1
                // used when the extra is missing, tries to show LiveFragment and dismisses the
                // progress dialog.
                switch (status) {
                    default:
                        showLiveFragment();
                        dismissProgressDialog();
                        break;
                    case 0:
                    case 5:
                        if (isAdded()) {
                            activity.finish();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver is registered here and unregistered in onDetach, so it is active for
        // exactly as long as the fragment is attached.
        this.activity = activity;

        // Register receiver
        activity.registerReceiver(statusReceiver, new IntentFilter("tv.shou.android.worker.STATUS_CHANGED"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the progress dialog together with the view so that it does not outlive it.
        dismissProgressDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                // The icon and camera call are chosen from the state before the flip. For example,
                // with cameraOn false the camera is started and the flag becomes true.
                if (!cameraOn) {
                    mCameraButton.setImageResource(R.drawable.ic_streaming_camera);
                    BubbleService.startCamera(activity); //show camera
                } else {
                    mCameraButton.setImageResource(R.drawable.ic_streaming_camera_close);
                    BubbleService.stopCamera(activity); //close camera
                }
                cameraOn = !cameraOn;
                break;
            case R.id.chat: //chat
                ChatActivity.start(activity, user);
                break;
            case R.id.pop_msg: //switch on/off
                // Flipped first so that the icon, the stored setting and the service request all
                // use the new value.
                popMsgEnabled = !popMsgEnabled;
                updatePopMsgIcon(popMsgEnabled);
                SettingsStore.setPopMessageEnabled(activity, popMsgEnabled);
                if (popMsgEnabled) {
                    ScreenWorkerService.requestShowCamera(activity);
                } else {
                    ScreenWorkerService.requestHideCamera(activity);
                }
                break;
            case R.id.privacy:
                //open menu select privacy mode
                showPrivacyMenu();
                break;
            case R.id.stop: // stop
                // A message dialog is shown only for type 0 or 2; for any other type the stop goes
                // ahead without a message.
                int curStatus = ScreenWorkerService.getRecordingType(getActivity());
                switch (curStatus) {
                    case 0:
                        showMessage(R.string.ticker_recording_stopped);
                        break;
                    case 2:
                        showMessage(R.string.ticker_live_stopped);
                        break;
                }

                if (mChronometer != null) {
                    mChronometer.stop();
                }
                // Stopping resets the saved privacy mode to 2, so the next view created reads the
                // default, while the in-memory privacyMode and the icon are left as they are.
                if (2 != settings.getInt("key_streaming_privacy_mode", 2)) {
                    settings.putInt("key_streaming_privacy_mode", 2);
                }
                // The worker service is toggled last, after the message and the clock have been
                // updated.
                ScreenWorkerService.toggleRecording(activity);
                break;
        }
    }


    private void updatePopMsgIcon(boolean enable) {
        if (enable) {
            mPopMsgButton.setImageResource(R.drawable.ic_streaming_pop_msg);
        } else {
            mPopMsgButton.setImageResource(R.drawable.ic_streaming_pop_msg_close);
        }
    }

    private void showPrivacyMenu() {
        // The sheet is built once and reused. Its listener reads and writes fields rather than
        // captured values, so later taps see the current state.
        if (privacySheet == null) {
            privacySheet = new com.cocosw.bottomsheet.BottomSheet.Builder(getActivity())
                    .sheet(R.menu.privacy_options)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.privacy_close:
                                    // Closing sets mode 2, shows a timed notice in white text,
                                    // then disables PrivacyController and saves the mode.
                                    privacyMode = 2;
                                    snackbar = Snackbar.make(mRootView, getString(R.string.streaming_privacy_toast_info), Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.WHITE);
                                    snackbar.show();
                                    turnOffPrivacyProtection();
                                    break;
                                case R.id.privacy_manul:
                                    // Manual mode stays announced by an indefinite snackbar whose
                                    // action turns protection off again through
                                    // privacyCloseListener.
                                    privacyMode = 1;
                                    snackbar = Snackbar.make(mRootView, getString(R.string.streaming_privacy_protection_open), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.setAction(getString(R.string.streaming_privacy_protection_close), privacyCloseListener);
                                    View sbView2 = snackbar.getView();
                                    TextView textView2 = sbView2.findViewById(R.id.snackbar_text);
                                    textView2.setTextColor(Color.WHITE);
                                    snackbar.show();
                                    turnOnPrivacyProtection();
                                    break;
                            }
                        }
                    }).build();
        }
        privacySheet.show();
    }

    private View.OnClickListener privacyCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Takes the same path as the close option, but without showing a notice.
            privacyMode = 2;
            turnOffPrivacyProtection();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result reapplies the mode, forcing it to 2 when accessibility is not enabled;
        // requestCode is not checked.
        if (resultCode == Activity.RESULT_OK) {
            if (!settings.getBoolean("key_accessibility_enable", false)) {
                privacyMode = 2;
            }
            applyPrivacyMode();
        }
    }

    private void turnOffPrivacyProtection() {
        PrivacyController.disable(activity);
        applyPrivacyMode();
    }

    private void turnOnPrivacyProtection() {
        PrivacyController.enable(activity);
        applyPrivacyMode();
    }


    /**
     * The single place where a mode change is persisted, broadcast as a CountEvent whose count
     * carries the mode, and shown on the button.
     */
    private void applyPrivacyMode() {
        settings.putInt("key_streaming_privacy_mode", privacyMode);
        BusHolder.getBus().post(new CountEvent(privacyMode));
        updatePrivacyIcon(privacyMode);
    }


    private void updatePrivacyIcon(int mode) {
        // Unknown values fall through to the same default icon as 2.
        switch (mode) {
            case 0:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy_yellow);
                break;
            case 1:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy_green);
                break;
            case 2:
            default:
                mPrivacyButton.setImageResource(R.drawable.ic_streaming_privacy);
                break;
        }
    }

    @Subscribe
    public void accessibility(CountEvent event) {
        // Redraws the icon only; neither the privacyMode field nor the stored setting is changed
        // by the event.
        updatePrivacyIcon(event.count);
    }

    private void showMessage(int resId) {
        // Messages reuse the progress dialog and cannot be cancelled by the user.
        showProgressDialog(resId, false);
    }

    private void showProgressDialog(int resId, boolean canCancel) {
        // One dialog is reused until dismissProgressDialog drops it, so a new message replaces the
        // old text in place.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setCancelable(canCancel);
        if (canCancel) {
            // When cancellable, a cancel listener that does nothing is installed; otherwise any
            // earlier listener is removed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } else {
            progressDialog.setOnCancelListener(null);
        }
        progressDialog.setMessage(getResources().getString(resId));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Skipped while detached. The reference is dropped after dismissing, so the next show
        // builds a fresh dialog.
        if (isAdded() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * No arguments are set; all state comes from preferences and services.
     */
    public static StreamingFragment newInstance() {
        StreamingFragment fragment = new StreamingFragment();
        return fragment;
    }
}
