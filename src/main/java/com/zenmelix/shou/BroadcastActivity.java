/*
 * Starts either a recording or a live cast through ScreenWorkerService, chosen by the intent
 * action. Both paths first show a permission sheet when runtime permissions apply, and cancelling
 * it closes the activity. The streaming path shows a non-cancellable progress dialog whose dismiss
 * listener finishes the activity. That dialog is dismissed on a lookup error, on an empty server
 * address, or when the worker broadcasts a status change, and any of these ends the screen.
 * onDestroy unregisters the status receiver if it was registered and calls b() on the
 * subscription.
 */
package com.zenmelix.shou;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.service.ScreenWorkerService;

import e.f_2;

import io.vec.util.DeviceUtil;
import io.vec.util.NetworkUtil;
import io.vec.util.PermissionUtil;
import io.vec.util.ToastUtil;

import java.nio.charset.Charset;
import java.util.HashMap;

import tv.shou.android.R;

public class BroadcastActivity extends BaseActivity {
    /**
     * Read by getAppInfo; assigned only on the streaming path in requestStartPermissions, so it
     * stays null on the VERIFY path.
     */
    private SharedPreferences gamePrefs;
    /**
     * Read by getStreamTitle; like gamePrefs, it is assigned only in requestStartPermissions.
     */
    private SharedPreferences daemonPrefs;

    /**
     * Lets startStreaming register statusReceiver once and lets onDestroy unregister it only when
     * it was registered.
     */
    private boolean receiverRegistered;
    /**
     * Replaced on each showProgress call; any dismissal of it finishes the activity through its
     * dismiss listener.
     */
    private ProgressDialog progressDialog;
    /**
     * Given an initial value in the constructor and replaced by startStreaming; onDestroy calls
     * b() on whichever value it holds.
     */
    private f_2 subscription;
    /**
     * Both API objects are created in requestStartPermissions and stay null on the VERIFY path.
     */
    private ServerAPI serverApi = null;
    private UserAPI userApi = null;

    public BroadcastActivity() {
        subscription = e.h.d_2.a();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startVerify sets the VERIFY action; any other or missing action, as sent by start, takes
        // the streaming path.
        if ("VERIFY".equals(getIntent().getAction())) {
            requestVerifyPermissions();
        } else {
            requestStartPermissions();
        }
    }

    private void requestVerifyPermissions() {
        // When runtime permissions apply, recording waits for the user to confirm a sheet listing
        // storage and audio; otherwise it starts at once.
        if (PermissionUtil.needsRuntimePermissions()) {
            PermissionFragment.Builder builder = new PermissionFragment.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .addItem(getString(R.string.permission_storage), "android.permission.WRITE_EXTERNAL_STORAGE", R.drawable.ic_permission_sd_storage)
                    .addItem(getString(R.string.permission_audio), "android.permission.RECORD_AUDIO", R.drawable.ic_permission_mic)

                    .setConfirmListener(new PermissionFragment.OnActionListener() {
                        @Override
                        public void onAction(PermissionFragment fragment) {
                            if (fragment != null) {
                                fragment.dismiss();
                            }

                            ScreenWorkerService.startRecording(getBaseContext(), null);
                            // The activity finishes right after handing off to the service, so it
                            // shows nothing of its own on this path.
                            finish();
                        }
                    })

                    .setCancelListener(new PermissionFragment.OnActionListener() {
                        @Override
                        public void onAction(PermissionFragment fragment) {
                            fragment.dismiss();
                            finish();
                        }
                    });

            builder.show(this);
        } else {
            ScreenWorkerService.startRecording(getBaseContext(), null);
            finish();
        }
    }

    private void requestStartPermissions() {
        // Preferences and API objects are set up before the sheet because startStreaming and its
        // helpers read them after confirmation.
        gamePrefs = getSharedPreferences("games", MODE_PRIVATE);
        daemonPrefs = getSharedPreferences("native_daemon", MODE_PRIVATE);
        serverApi = new ServerAPI(this);
        userApi = new UserAPI(this);

        // This sheet asks for camera and overlay-window permissions on top of the storage and
        // audio ones asked for when verifying.
        if (PermissionUtil.needsRuntimePermissions()) {
            PermissionFragment.Builder builder = new PermissionFragment.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .addItem(getString(R.string.permission_storage), "android.permission.WRITE_EXTERNAL_STORAGE", R.drawable.ic_permission_sd_storage)
                    .addItem(getString(R.string.permission_audio), "android.permission.RECORD_AUDIO", R.drawable.ic_permission_mic)
                    .addItem(getString(R.string.permission_camera), "android.permission.CAMERA", R.drawable.ic_permission_camera)
                    .addItem(getString(R.string.permission_alet_window), "android.permission.SYSTEM_ALERT_WINDOW", R.drawable.ic_permission_window)

                    .setConfirmListener(new PermissionFragment.OnActionListener() {
                        @Override
                        public void onAction(PermissionFragment fragment) {
                            if (fragment != null) {
                                fragment.dismiss();
                            }
                            startStreaming();
                        }
                    })

                    .setCancelListener(new PermissionFragment.OnActionListener() {
                        @Override
                        public void onAction(PermissionFragment fragment) {
                            fragment.dismiss();
                            // Cancelling closes the activity without starting a stream.
                            finish();
                        }
                    });

            builder.show(this);
        } else {
            startStreaming();
        }
    }



    /**
     * Requests a live server address for the selected region and starts the cast
     * to it once an address has been retrieved.
     */
    private void startStreaming() {
        // The dialog is shown first so that every later path that dismisses it also finishes the
        // activity.
        showProgress(R.string.activity_screen_streaming_checking);

        // When NetworkUtil reports the network is blocked by the Wi-Fi-only setting, the activity
        // finishes directly, and onDestroy dismisses the dialog shown just above.
        if (NetworkUtil.isBlockedByWifiOnly(this)) {
            ToastUtil.show(this, 0, getString(R.string.toast_network_only_wifi), 1);
            finish();
        } else {
            String region = Navigator.getRegion(this);
            // A null or empty region falls back to "auto", which is used both for the tracking
            // event and for the server lookup.
            if (TextUtils.isEmpty(region)) {
                region = "auto";
            }
            ShouApplication.trackEvent(BroadcastActivity.this, "Content saving sharing", "Broadcast", region);

            // The flag keeps a repeated call from registering the same receiver twice.
            if (!receiverRegistered) {
                registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
                receiverRegistered = true;
            }

            // The first callback handles the looked-up Server and the second a Throwable; the
            // returned value replaces subscription so that onDestroy calls b() on it.
            subscription = e.a.a.a_2.a(BroadcastActivity.this, serverApi.getServerAddress(region))
                    .a(new e.c.b_2() {
                        @Override
                        public void call(Object o) {
                            Server server = (Server) o;
                            // A missing server or an empty address only dismisses the dialog,
                            // which finishes the activity without casting.
                            if (null == server
                                    || TextUtils.isEmpty(server.address)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } else {
                                //live server address
                                final String address = server.address;

                                // For example, with no saved game the "app" entry is an empty map,
                                // and with no saved title "title" is an empty string.
                                HashMap<String, Object> params = new HashMap<>();

                                // device info
                                params.put("device", DeviceUtil.getDeviceInfo(BroadcastActivity.this));

                                // game meta information
                                params.put("app", getAppInfo());

                                // current saved title for stream
                                params.put("title", getStreamTitle());

                                // locale info
                                params.put("locale", BaseAPI.LOCALE);

                                // convert params to base64 encoded form
                                String jsonString = com.a.a.a_2.a(params);
                                byte[] jsonBytes = jsonString.getBytes(Charset.forName("UTF-8"));
                                // URL_SAFE with NO_WRAP keeps '+', '/' and line breaks out of the
                                // token, so it can be appended to the address.
                                String base64 = Base64.encodeToString(jsonBytes, Base64.URL_SAFE | Base64.NO_WRAP);

                                // The address is used as given, with the token added as a further
                                // query parameter.
                                String dest = address + "&token=" + base64;
                                // On success the dialog stays open until statusReceiver sees the
                                // worker's status change and dismisses it.
                                ScreenWorkerService.startLiveCast(BroadcastActivity.this, userApi.getAccount().username, dest);

                            }
                        }
                    }, new e.c.b_2() {
                        @Override
                        public void call(Object o) {
                            Throwable throwable = (Throwable) o;
                            // Errors dismiss the dialog, which also finishes the activity, before
                            // BaseAPI.handlerError reports them.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            BaseAPI.handlerError(throwable, BroadcastActivity.this);
                        }
                    });
        }
    }

    private String getStreamTitle() {
        // The title comes from the TITLE key in the native_daemon preferences; when it is missing
        // the result is an empty string.
        String title = daemonPrefs.getString("TITLE", "");

        if (TextUtils.isEmpty(title)) {
            return "";
        } else {
            return title;
        }
    }

    /**
     * Returns an empty map unless both the saved package name and label are non-empty, in which
     * case it holds both plus a fixed "Android" platform entry.
     */
    private HashMap<String, String> getAppInfo() {
        String packageName = gamePrefs.getString("preference_key_package_name", "");
        String label = gamePrefs.getString("preference_key_label", "");
        HashMap<String, String> map = new HashMap<>();

        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(label)) {
            map.put("package_name", packageName);
            map.put("label", label);
            map.put("platform", "Android");
        }

        return map;
    }

    /**
     * Dismisses the progress dialog on a worker status change, which finishes the activity;
     * broadcasts that arrive while the activity is already finishing are ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }

            String action = intent.getAction();

            if ("com.zenmelix.shou.worker.STATUS_CHANGED".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering only when the flag is set avoids the IllegalArgumentException Android
        // throws for a receiver that is not registered.
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Runs on every destroy, whether or not a server lookup was started.
        subscription.b();
        super.onDestroy();
    }

    private void showProgress(int labelId) {
        // Any earlier dialog reference is overwritten; because the user cannot cancel this one, it
        // closes only through dismiss calls, each of which finishes the activity.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(labelId));
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();
    }

    public static void start(Context context) {
        final Intent intent = new Intent(context, BroadcastActivity.class);
        // NEW_TASK lets callers start this activity from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startVerify(Context context) {
        final Intent intent = new Intent(context, BroadcastActivity.class)
                .setAction("VERIFY");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
