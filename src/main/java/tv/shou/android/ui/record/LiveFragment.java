/*
 * Runs the screen-broadcast setup screen, where the user enters a title, picks an app and an
 * audience, then taps broadcast to go live. The title and the chosen app are kept in shared
 * preferences. The title is saved through a delayed Handler message, so both survive reopening. A
 * tap runs checkNetwork, then validateAndStart, then startStreaming. That path fetches a server
 * address, packs device, app, title, locale and audience into a Base64 JSON token, and hands the
 * address to ScreenWorkerService. Status broadcasts received between onAttach and onDetach either
 * swap in StreamingFragment or re-enable the button.
 */
package tv.shou.android.ui.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.ServerAPI;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Server;
import tv.shou.android.api.model.User;
import tv.shou.android.base.EventBusFragment;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.NetworkUtils;
import tv.shou.android.util.SystemUtils;

public class LiveFragment extends EventBusFragment {
    private SharedPreferences daemonPrefs;
    private SharedPreferences gamePrefs;
    private ServerAPI serverAPI;
    private ProgressDialog progressDialog;
    private InputMethodManager inputMethodManager;
    private Activity activity;
    private User user;
    /**
     * Selected audience, as the labels set in onActivityResult show: 0 public, 1 only me, 2
     * friends. Starts at 0.
     */
    private int broadcastType = 0;
    /**
     * Null after picking type 0 or 1, and the picker's list after picking type 2. startStreaming
     * replaces it with a list holding only the user's id when it starts a type 1 broadcast.
     */
    private ArrayList<String> audienceIds;

    @BindView(R.id.title)
    EditText mTitleText;
    @BindView(R.id.app)
    EditText mAppText;
    @BindView(R.id.broadcast_type)
    EditText mBroadcastTypeText;
    @BindView(R.id.setting)
    ImageButton mSettingView;
    @BindView(R.id.btn_text)
    TextView mBroadcastText;
    @BindView(R.id.broadcast)
    FrameLayout mBroadcastBtn;
    private AlertDialog accountDialog;

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        serverAPI = new ServerAPI();
        // "native_daemon" holds the title under "TITLE" and, once live, "broadcast_type". "games"
        // holds the picked app's label and package name.
        daemonPrefs = getActivity().getSharedPreferences("native_daemon", Context.MODE_PRIVATE);
        gamePrefs = getActivity().getSharedPreferences("games", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_live, container, false);
        ButterKnife.bind(this, mView);
        LivePreferenceFragment livePreferenceFragment = new LivePreferenceFragment();
        // The settings child fragment is added into R.id.live_setting every time the view is
        // created.
        getChildFragmentManager().beginTransaction().add(R.id.live_setting, livePreferenceFragment).commit();
        // Must follow ButterKnife.bind, since initViews reads and wires the bound views.
        initViews();
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach, so status updates reach the fragment only
        // while it is attached to this activity.
        activity.registerReceiver(statusReceiver, new IntentFilter("tv.shou.android.worker.STATUS_CHANGED"));
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returns a "type" extra (0, 1 or 2) and, for type 2, a "data" list of
        // audience ids. For example, type 2 with three ids shows the friends title followed by "
        // (3)".
        if(requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                broadcastType = data.getIntExtra("type", 0);
                updateTypeIcon(broadcastType);
                switch (broadcastType) {
                    case 0:
                        audienceIds = null;
                        mBroadcastTypeText.setText(R.string.activity_screen_live_public_broadcast_hint);
                        break;
                    case 1:
                        audienceIds = null;
                        mBroadcastTypeText.setText(R.string.fragment_share_with_only_me_title);
                        break;
                    case 2:
                        audienceIds = data.getStringArrayListExtra("data");
                        mBroadcastTypeText.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.fragment_share_with_friends_title), audienceIds.size()));
                        break;
                }
            }
        } else if (requestCode == AccountEditActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // After a successful account edit the user is reloaded, so the next startStreaming
            // sees the updated confirmation state.
            user = new UserAPI().updateCurrentUser();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The progress dialog is non-cancelable and tied to the activity, so it is closed here
        // rather than left showing after the view is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        // Restores the last saved title; it is empty the first time.
        mTitleText.setText(daemonPrefs.getString("TITLE", ""));
        // Loaded once per view. startStreaming reads is_account_confirmed, id and username from
        // it.
        user = new UserAPI().getAccount();
        setupTitleListeners();
        restoreAppLabel();
        mBroadcastBtn.setOnClickListener(broadcastClickListener);
        mTitleText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The Done action makes the title non-focusable, so a touch makes it focusable
                // again. Returning false lets the EditText still handle the touch as usual.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        mSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.start(activity);
            }
        });
        mAppText.setOnClickListener(appClickListener);
        mBroadcastTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareWithActivity.launch(LiveFragment.this, audienceIds, broadcastType);
            }
        });
        mAppText.clearFocus();
    }

    /**
     * Opens the app picker. A selection dismisses the picker, saves label and package name to the
     * "games" prefs, then reloads the label into the field.
     */
    private View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            final AppPickerFragment appPickerFragment = new AppPickerFragment();
            appPickerFragment.setListener(new AppPickerFragment.OnAppSelectedListener() {
                @Override public void onAppSelected(String packageName, String packageLabel) {
                    appPickerFragment.dismiss();
                    SharedPreferences.Editor preferences = gamePrefs.edit();
                    preferences.putString("preference_key_label", packageLabel);
                    preferences.putString("preference_key_package_name", packageName);
                    preferences.apply();
                    restoreAppLabel();
                }
            });
            appPickerFragment.show(getFragmentManager(), null);
        }
    };

    private void restoreAppLabel() {
        // With nothing picked the field stays empty, and validateAndStart then refuses to start.
        mAppText.setText(gamePrefs.getString("preference_key_label", null));
    }

    @SuppressLint("HandlerLeak")
    private void setupTitleListeners() {
        // Persists the title; typing schedules the save one second later.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is the only save request. The isAdded check matters because a delayed
                // message can arrive after the fragment has been removed.
                if (msg.what == 0 && isAdded()) {
                    if (daemonPrefs != null) {
                        String text = mTitleText.getText().toString();
                        daemonPrefs.edit().putString("TITLE", text).apply();
                    }
                }
            }
        };

        mTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only Done is acted on. It cancels any pending delayed save and saves at once,
                // then hides the keyboard and drops focusability. Both paths return false, so
                // default editor handling continues.
                switch (actionId & EditorInfo.IME_MASK_ACTION) {
                    case EditorInfo.IME_ACTION_DONE:
                        mTitleText.clearFocus();
                        handler.removeMessages(0);
                        handler.sendEmptyMessage(0);
                        hideKeyboard();
                        view.setFocusable(false);
                        return false;
                }
                return false;
            }
        });
        mTitleText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable s) {
                // Each edit cancels the pending save and schedules a new one 1000 ms out. Typing
                // "Hello" quickly therefore causes a single write, one second after the last
                // letter.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });

    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which matches no case in onStatusChanged, so it only
            // refreshes the menu.
            if(isAdded() && "tv.shou.android.worker.STATUS_CHANGED".equals(intent.getAction())){
                int status = intent.getIntExtra("status", -1);
                int liveType = intent.getIntExtra("type", -1);
                onStatusChanged(liveType, status);
            }
        }
    };

    private View.OnClickListener broadcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkNetwork();
        }
    };

    private void updateTypeIcon(int broadcastType){
        Drawable drawable = null;
        // Bounds must be set, since the relative compound-drawable setter draws with existing
        // bounds; 20 dp is converted to pixels. Any type other than 0, 1 or 2 leaves the drawable
        // null, which clears the icon.
        int iconSize = DisplayUtils.dpToPx(20);
        switch (broadcastType) {
            case 0:
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_share_broadcast_public_small);
                drawable.setBounds(0, 0, iconSize, iconSize);
                break;
            case 1:
                drawable =  ContextCompat.getDrawable(getActivity(), R.drawable.ic_share_broadcast_me_small);
                drawable.setBounds(0, 0, iconSize, iconSize);
                break;
            case 2:
                drawable =  ContextCompat.getDrawable(getActivity(), R.drawable.ic_share_broadcast_friends_small);
                drawable.setBounds(0, 0, iconSize, iconSize);
                break;
        }
        TextViewCompat.setCompoundDrawablesRelative(mBroadcastTypeText, drawable, null, null, null);
    }

    private void hideKeyboard(){
        inputMethodManager.hideSoftInputFromWindow(mTitleText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private String getTitleText() {
        String title = mTitleText.getText().toString();
        // Returns the field's text, or "" when it is empty.
        return TextUtils.isEmpty(title) ? "" : title;
    }

    private HashMap<String, String> buildAppParams() {
        // Both package name and label must be non-empty, otherwise an empty map is sent as "app".
        // For example, a stored package with label "" gives {}.
        String pkgName = gamePrefs.getString("preference_key_package_name", "");
        String pkgLabel = gamePrefs.getString("preference_key_label", "");
        HashMap<String, String> appMap = new HashMap<>();
        if(!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(pkgLabel)) {
            appMap.put("package_name", pkgName);
            appMap.put("label", pkgLabel);
            appMap.put("platform", "Android");
        }
        return appMap;
    }

    /**
     * Holds the checkbox state of the dialog being shown. It is stored only when OK is
     * pressed, and cancel leaves the setting unchanged.
     */
    private boolean allowMobileData = true;

    private void checkNetwork() {
        // Network type -1 shows the no-connection toast and stops. Type 0, while the
        // mobile-network prompt is enabled, asks for confirmation first. Every other case proceeds
        // directly.
        if(NetworkUtils.getNetworkType(getActivity()) == -1){
            Toast.makeText(getActivity(), getString(R.string.toast_api_error_no_connection), Toast.LENGTH_LONG).show();
        } else if(NetworkUtils.getNetworkType(getActivity()) == 0 && SettingsStore.isMobileNetworkShown(getActivity())){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.fragment_streaming_broadcast_network_type_allowed);
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.view_checkbox_layout, null);
            builder.setView(dialogLayout);
            CheckBox checkBox = dialogLayout.findViewById(R.id.checkbox);
            // Seeded from the checkbox's initial state. The mapping is inverted: ticking the box
            // makes this false, and that value is what OK passes to setMobileNetworkShown.
            allowMobileData = !checkBox.isChecked();
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    allowMobileData = !isChecked;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsStore.setMobileNetworkShown(activity, allowMobileData);
                    // OK stores the preference and continues to validation. Cancel only closes the
                    // dialog, so nothing starts.
                    validateAndStart();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog mobileData = builder.create();
            // The layout is set before show so the dialog spans the full width.
            mobileData.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mobileData.show();
        } else {
            validateAndStart();
        }
    }

    private void validateAndStart() {
        if(isAdded()) {
            // The title is checked before the app label. Each gap shows its own toast and stops,
            // so the user fixes one thing at a time.
            if (TextUtils.isEmpty(mTitleText.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.toast_livefragment_screen_live_title), Toast.LENGTH_SHORT).show();
            } else if(TextUtils.isEmpty(mAppText.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.toast_livefragment_screen_live_game), Toast.LENGTH_SHORT).show();
            } else {
                if (mTitleText.isFocused()) {
                    hideKeyboard();
                }
                // On Marshmallow and later a permission dialog lists storage, audio, camera and
                // overlay. Streaming starts only from its confirm action, which then dismisses it.
                // Earlier versions start straight away.
                if (SystemUtils.isAtLeastMarshmallow()) {
                    new PermissionFragment.PermissionBuilder(getContext())
                            .setTitle(getString(R.string.permission_title))
                            .addItem(getString(R.string.permission_storage), "android.permission.WRITE_EXTERNAL_STORAGE", R.drawable.ic_permission_sd_storage)
                            .addItem(getString(R.string.permission_audio), "android.permission.RECORD_AUDIO", R.drawable.ic_permission_mic)
                            .addItem(getString(R.string.permission_camera), "android.permission.CAMERA", R.drawable.ic_permission_camera)
                            .addItem(getString(R.string.permission_alet_window), "android.permission.SYSTEM_ALERT_WINDOW", R.drawable.ic_permission_window)
                            .setConfirmListener(new PermissionFragment.PermissionAction() {
                                @Override
                                public void onAction(PermissionFragment fragment) {
                                    startStreaming(broadcastType);
                                    if (fragment != null) {
                                        fragment.dismiss();
                                    }
                                }
                            }).build().showDialog(getFragmentManager());
                } else {
                    startStreaming(broadcastType);
                }
            }
        }
    }

    private void startStreaming(final int type) {
        if(isAdded()) {
            // An unconfirmed account gets a verify dialog that is built once and reused on later
            // taps. Its positive button opens AccountEditActivity, and an OK result from there
            // reloads the user in onActivityResult.
            if(!user.is_account_confirmed) {
                if (accountDialog == null) {
                    accountDialog = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.verify_account_title)
                            .setMessage(R.string.verify_account_content)
                            .setPositiveButton(R.string.verify_account_verify, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AccountEditActivity.startFromFragment(LiveFragment.this);
                                }
                            })
                            .setNegativeButton(R.string.verify_account_cancel, null).create();
                    accountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Colors are applied in onShow because the dialog's buttons are only
                            // available once it is shown.
                            accountDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
                            accountDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.body_text_second));
                        }
                    });
                }
                accountDialog.show();
            } else {
                // Removing the listener blocks repeated taps while the lookup runs. It is restored
                // on an empty server result, on an error, or by status 4 or 5 in onStatusChanged.
                mBroadcastBtn.setOnClickListener(null);
                mBroadcastText.setText(R.string.activity_screen_streaming_checking);
                showProgressDialog(R.string.activity_screen_streaming_checking);
                serverAPI.getServerAddress("auto")
                        .compose(bindToLifecycle()).subscribe(new Consumer<Server>() {
                    @Override
                    public void accept(Server server) throws Exception {
                        // A missing server, an empty address or a missing user counts as failure.
                        // The progress dialog closes, the label offers a retry and taps work
                        // again.
                        if (server == null || TextUtils.isEmpty(server.address) || user == null){
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            mBroadcastText.setText(R.string.activity_screen_streaming_retry);
                            mBroadcastBtn.setOnClickListener(broadcastClickListener);
                        } else {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("device", DeviceInfo.get(activity));
                            map.put("app", buildAppParams());
                            map.put("title", getTitleText());
                            map.put("locale", ShouAPI.LOCALE);
                            // Type 1 sends, and stores in audienceIds, a list holding only the
                            // user's own id. Type 2 sends the picked list. Type 0 adds no audience
                            // key.
                            if (type == 1) {
                                audienceIds = new ArrayList<>();
                                audienceIds.add(user.id);
                                map.put("audience", audienceIds);
                            } else if (type == 2) {
                                map.put("audience", audienceIds);
                            }
                            String json = new Gson().toJson(map);
                            // The JSON's UTF-8 bytes are Base64-encoded URL-safe without line
                            // breaks, so the token can sit in a query string. It is joined with
                            // "&", so it follows whatever parameters the address already carries.
                            String token = Base64.encodeToString(json.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
                            String serverAddress = server.address + "&token=" + token;
                            ScreenWorkerService.startLive(activity, user.username, serverAddress);
                            // Logged once the service has been asked to start live, with the type
                            // name, app label, orientation and quality.
                            ShouApplication.logEventWithParams(getContext(), "broadcast", new String[]{"status", "success", "game", "orientation", "quality"}, new String[]{"success", getBroadcastTypeName(), mAppText.getText().toString(), getVideoOrientation(), getVideoQuality()});
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The failure path restores the button and retry label, logs the failed
                        // address lookup, closes the progress dialog, then passes the error to
                        // ErrorHandler.
                        mBroadcastText.setText(R.string.activity_screen_streaming_retry);
                        mBroadcastBtn.setOnClickListener(broadcastClickListener);
                        ShouApplication.logEventWithString(getContext(), "broadcast", "failed", "get_address_failed");
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ErrorHandler.handle(throwable);
                    }
                });
            }
        }
    }

    /**
     * Any value other than 1 or 2, including 0, reports "public".
     */
    private String getBroadcastTypeName() {
        switch (broadcastType) {
            case 1:
                return "private";
            case 2:
                return "friends";
            default:
                return "public";
        }
    }

    private String getVideoOrientation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string. When it is unset or unparsable it stays 2, which
        // gives "landscape"; every other number gives "portrait". For example, "1" gives portrait
        // and "x" gives landscape.
        int orientation = 2;
        try {
            orientation = Integer.parseInt(preferences.getString("pref_key_video_orientation", String.valueOf(2)));
        } catch (NumberFormatException ignored) { }
        switch (orientation) {
            case 2:
                return "landscape";
            default:
                return "portrait";
        }
    }

    public String getVideoQuality() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Returns the raw stored string, or "Medium" when unset.
        return preferences.getString("pref_key_video_quality", "Medium");
    }

    private void showProgressDialog(int messageResId) {
        // A new dialog replaces the field on each call. Being non-cancelable, it closes only
        // through the code's dismiss calls.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(messageResId));
        progressDialog.show();

    }

    public void onStatusChanged(int liveType, int status) {
        // The options menu is rebuilt on every status change.
        ActivityCompat.invalidateOptionsMenu(getActivity());
        switch (status) {
            // Status 2 saves the current type, then replaces the root container with
            // StreamingFragment without a back-stack entry, so Back does not return here. Statuses
            // 4 and 5 close the progress dialog and re-enable the button with the ready label; any
            // other status only refreshes the menu.
            case 2:
                daemonPrefs.edit().putInt("broadcast_type", broadcastType).apply();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.root_container, StreamingFragment.newInstance());
                ft.disallowAddToBackStack().commit();
                break;
            case 4:
            case 5:
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                mBroadcastBtn.setOnClickListener(broadcastClickListener);
                mBroadcastText.setText(R.string.activity_screen_streaming_ready);
                break;
        }
    }
}
