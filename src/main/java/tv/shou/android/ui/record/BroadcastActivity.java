/*
 * Runs the checks that must pass before a live broadcast starts, then hands a server URL to
 * ScreenWorkerService. The checks run in this order: checkPermissions (a permission dialog on
 * Marshmallow and later), then checkAccountVerified (which may go through AccountEditActivity and
 * onActivityResult), then checkNetwork, then startBroadcast. A progress dialog the user cannot
 * cancel covers the wait. Its dismiss listener finishes the activity, so the screen ends whenever
 * the dialog is dismissed: on a status broadcast, an empty server reply or a request error.
 * Declining any step also calls finish().
 */
package tv.shou.android.ui.record;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;
import io.vec.util.DeviceInfo;

import java.nio.charset.Charset;
import java.util.HashMap;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.api.ServerAPI;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Server;
import tv.shou.android.api.model.User;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.ui.account.AccountEditActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.NetworkUtils;
import tv.shou.android.util.SystemUtils;

public class BroadcastActivity extends ToolbarActivity {
	/**
	 * Registered in startBroadcast and unregistered in onDestroy. A status-change broadcast
	 * dismisses the progress dialog, which in turn finishes the activity. Broadcasts that arrive
	 * while the activity is already finishing are ignored.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing()) return;

			if ("tv.shou.android.worker.STATUS_CHANGED".equals(intent.getAction())) {
				dismissProgressDialog();
			}
		}
	};

	private ServerAPI serverAPI = null;
	private UserAPI userAPI = null;
	/**
	 * Read by getAppInfo for the saved package name and label.
	 */
	private SharedPreferences gamesPrefs;

	/**
	 * Read by getBroadcastTitle for the saved title.
	 */
	private SharedPreferences daemonPrefs;
	private ProgressDialog progressDialog;
	/**
	 * Built the first time checkAccountVerified needs it and reused on later calls.
	 */
	private AlertDialog verifyDialog;
	/**
	 * Account snapshot taken in checkPermissions and refreshed in onActivityResult. Its
	 * is_account_confirmed flag decides whether the broadcast can go ahead.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkPermissions();
	}

	/**
	 * Besides showing the permission prompt, this sets up the preference stores, the API clients
	 * and user. Every later step reads these, so this must run first.
	 */
	private void checkPermissions() {
		gamesPrefs = getSharedPreferences("games", Context.MODE_PRIVATE);
		daemonPrefs = getSharedPreferences("native_daemon",
				Context.MODE_PRIVATE);
		serverAPI = new ServerAPI();
		userAPI = new UserAPI();
		user = userAPI.getAccount();

    	if (SystemUtils.isAtLeastMarshmallow()) {
    		new PermissionFragment.PermissionBuilder(this)
    			.setTitle(getString(R.string.permission_title))
    			.addItem(getString(R.string.permission_storage),
    					Manifest.permission.WRITE_EXTERNAL_STORAGE,
    					R.drawable.ic_permission_sd_storage)
    			.addItem(getString(R.string.permission_audio),
    					Manifest.permission.RECORD_AUDIO,
    					R.drawable.ic_permission_mic)
    			.addItem(getString(R.string.permission_camera),
    					Manifest.permission.CAMERA,
    					R.drawable.ic_permission_camera)
    			.addItem(getString(R.string.permission_alet_window),
    					Manifest.permission.SYSTEM_ALERT_WINDOW,
    					R.drawable.ic_permission_window)
    			.setConfirmListener(new PermissionFragment.PermissionAction() {
					@Override
					public void onAction(PermissionFragment fragment) {
						// Moves on to the account check. The dismiss listener is cleared before
						// dismissing so that closing the dialog on this path does not finish the
						// activity.
						checkAccountVerified();
						if (fragment != null) {
	    					fragment.getConfig().setDismissListener(null);
	    					fragment.dismiss();
	    				}
					}
    			})
    			.setCancelListener(new PermissionFragment.PermissionAction() {
					@Override
					public void onAction(PermissionFragment fragment) {
						// This dismissal keeps the dismiss listener set below, so declining ends
						// the activity.
						fragment.dismiss();
					}
    			})
    			.setDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
    			})
    			.build()
    			.showDialog(getSupportFragmentManager());
    	} else {
    	    // Before Marshmallow, permissions are granted at install time, so the prompt is
    	    // skipped.
    	    checkAccountVerified();
    	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only an OK result from AccountEditActivity continues. The account is reloaded and, if it
	    // is now confirmed, the checks resume. An unconfirmed account, or any other result for
	    // that request, ends the activity. Other request codes go to the superclass.
	    if (requestCode == AccountEditActivity.REQUEST_CODE
	            && resultCode == RESULT_OK) {
	        user = userAPI.updateCurrentUser();

	        if (user.is_account_confirmed) {
	            checkAccountVerified();
	        } else {
	            finish();
	        }
	    } else if (requestCode == AccountEditActivity.REQUEST_CODE) {
	        finish();
	    } else {
    	    super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	/**
	 * Holds the inverse of the dialog checkbox. It is stored as the mobile-network setting when OK
	 * is pressed.
	 */
	private boolean networkAllowed = true;

	private void checkNetwork() {
	    // Network type -1 ends the activity with a no-connection toast. Type 0 asks for
	    // confirmation only while SettingsStore.isMobileNetworkShown is true. Every other case
	    // goes straight to startBroadcast.
	    if (NetworkUtils.getNetworkType(this) == -1) {
	        Toast.makeText(this,
	                getString(R.string.toast_api_error_no_connection),
	                Toast.LENGTH_LONG).show();

	        finish();
	    } else if (NetworkUtils.getNetworkType(this) == 0
	            && SettingsStore.isMobileNetworkShown(this)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.fragment_streaming_broadcast_network_type_allowed);
            View view = getLayoutInflater().inflate(R.layout.view_checkbox_layout, null);
            builder.setView(view);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Checking the box makes networkAllowed false, and OK then calls
                    // setMobileNetworkShown(false). The condition above then fails on later runs,
                    // so the prompt is not shown again.
                    networkAllowed = !isChecked;
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On OK the choice is saved and the broadcast starts. The dismiss listener is
                    // cleared before dismissing so this path does not finish the activity.
                    SettingsStore.setMobileNetworkShown(BroadcastActivity.this, networkAllowed);

                    startBroadcast();

                    ((AlertDialog) dialog).setOnDismissListener(null);
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dismiss listener stays in place, so Cancel ends the activity.
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            // Setting the window layout after create() makes the dialog span the full screen
            // width.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            dialog.show();
	    } else {
	        startBroadcast();
	    }
	}

    private void checkAccountVerified() {
        // An unconfirmed account gets the verify prompt. Verify opens AccountEditActivity, whose
        // result comes back through onActivityResult, while Cancel or backing out finishes the
        // activity. A confirmed account gets the progress dialog and moves on to the network
        // check.
        if (!user.is_account_confirmed) {
            if (verifyDialog == null) {
                verifyDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.verify_account_title)
                        .setMessage(R.string.verify_account_content)
                        .setPositiveButton(R.string.verify_account_verify, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccountEditActivity.startFromActivity(BroadcastActivity.this);
                            }
                        })
                        .setNegativeButton(R.string.verify_account_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create();
                // Button colors are set in the show listener because AlertDialog creates its
                // buttons only when shown, and getButton returns null before that.
                verifyDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        verifyDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(ContextCompat.getColor(BroadcastActivity.this, R.color.shou_red));

                        verifyDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(ContextCompat.getColor(BroadcastActivity.this, R.color.body_text_second));
                    }
                });
            }

            verifyDialog.show();
        } else {
            showProgressDialog(R.string.activity_screen_streaming_checking);

            checkNetwork();
        }
    }

	private boolean receiverRegistered;

    private void startBroadcast() {
        // The flag stops the receiver from being registered twice if startBroadcast runs again,
        // and tells onDestroy whether to unregister it.
        if (!receiverRegistered) {
            registerReceiver(statusReceiver, new IntentFilter("tv.shou.android.worker.STATUS_CHANGED"));
            receiverRegistered = true;
        }

        // The reply must carry a non-empty address. Otherwise the progress dialog is dismissed,
        // which finishes the activity.
        serverAPI.getServerAddress("auto")
            .compose(bindToLifecycle())
            .subscribe(new Consumer<Server>() {
                @Override
                public void accept(Server server) throws Exception {
                    if (server != null && !TextUtils.isEmpty(server.address)) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("device", DeviceInfo.getDeviceInfo(BroadcastActivity.this));
                        map.put("app", getAppInfo());
                        map.put("title", getBroadcastTitle());
                        map.put("locale", ShouAPI.LOCALE);

                        // The metadata map is turned into JSON, encoded as UTF-8, then as URL-safe
                        // Base64 without line breaks, so the token can go in a URL query without
                        // escaping.
                        String token = Base64.encodeToString(new Gson().toJson(map)
                                .getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);

                        // The token is appended with '&' as one more query parameter on the
                        // address as the server returned it.
                        String url = server.address + "&token=" + token;

                        // The service gets the current account's username and the built URL. The
                        // progress dialog stays up until a status-change broadcast dismisses it.
                        ScreenWorkerService.startLive(
                                BroadcastActivity.this,
                                userAPI.getAccount().username,
                                url
                        );
                    } else {
                        dismissProgressDialog();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // An error closes the progress dialog, which ends the activity, and is then
                    // passed to ErrorHandler.
                    dismissProgressDialog();
                    ErrorHandler.handle(throwable);
                }
            });
    }

	/**
	 * Returns the saved title, or an empty string when none is stored, so the token's title field
	 * is never null.
	 */
	private String getBroadcastTitle() {
		String title = daemonPrefs.getString("TITLE", "");
		return TextUtils.isEmpty(title) ? "" : title;
	}

	/**
	 * Returns an empty map unless both a package name and a label are saved. For example, a
	 * package name with an empty label gives {} rather than a partial entry.
	 */
	private HashMap<String, String> getAppInfo() {
		String packageName = gamesPrefs.getString("preference_key_package_name", "");
		String label = gamesPrefs.getString("preference_key_label", "");

		HashMap<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(label)) {
			map.put("package_name", packageName);
			map.put("label", label);
			map.put("platform", "Android");
		}

		return map;
	}

	@Override
	protected void onDestroy() {
	    // Unregisters only if startBroadcast registered the receiver, because unregistering a
	    // receiver that was never registered throws.
	    if (receiverRegistered) {
	        unregisterReceiver(statusReceiver);
	        receiverRegistered = false;
	    }

	    dismissProgressDialog();

		super.onDestroy();
	}

    /**
     * Each call creates a new dialog and stores it in progressDialog. The user cannot cancel it,
     * and dismissing it finishes the activity.
     */
    private void showProgressDialog(int message_id) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(message_id));

        progressDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        progressDialog.show();
    }

    /**
     * The null check turns repeat calls into no-ops. The field is cleared so later calls skip the
     * dismiss.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this be started from a Context that is not an activity.
	 */
	public static void start(Context context) {
	    Intent intent = new Intent(context, BroadcastActivity.class)
	        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    context.startActivity(intent);
    }
}
