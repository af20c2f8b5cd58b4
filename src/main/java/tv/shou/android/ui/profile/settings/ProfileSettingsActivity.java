/*
 * Serves three settings screens from one PreferenceActivity, picked by the "show_setting" extra
 * that start() sets. With 0 it lists headers from preference_headers_misc that open a
 * SettingsFragment, which loads notification or misc preferences as its "xml" argument says. With
 * 1 it loads preference_broadcast and with 2 preference_record, each wired by the setup methods
 * here. onCreate moves the default list into a layout with a toolbar, and on the notification
 * screen adds a switch. The switch stores the master flag and sends a local "NotificationChanged"
 * broadcast, which SettingsFragment hears to enable or grey its checkboxes.
 */
package tv.shou.android.ui.profile.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import es.dmoral.toasty.Toasty;
import io.reactivex.disposables.CompositeDisposable;

import io.vec.ngl.NGLScreen;

import java.util.List;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.NotificationSettings;
import tv.shou.android.ui.account.InfoActivity;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.login.AccountActivity;
import tv.shou.android.ui.record.FakeCamera;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.SystemUtils;

@SuppressLint("NewApi")
public class ProfileSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Obtain the shared tracker instance.
        ShouApplication application = (ShouApplication) getApplication();
        application.getTracker(ShouApplication.TrackerId.APP_TRACKER);

        super.onCreate(savedInstanceState);

        // super.onCreate has already set PreferenceActivity's own content; its first child, the
        // list frame, is cast to LinearLayout and moved into activity_settings, which holds the
        // toolbar. removeAllViews must come first, as a view may have only one parent.
        ViewGroup contentView = ((ViewGroup) findViewById(android.R.id.content));
        LinearLayout listFrame = (LinearLayout) contentView.getChildAt(0);

        LinearLayout settingsLayout = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);

        contentView.removeAllViews();
        settingsLayout.addView(listFrame);
        contentView.addView(settingsLayout);

        applyStatusBarTint(true);

        Toolbar toolbar = settingsLayout.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setAutoMirrored exists from API 19; with it the back arrow flips in right-to-left
            // layouts.
            toolbar.getNavigationIcon().setAutoMirrored(true);
        }
        toolbar.setTitle(getTitle());
        toolbar.setTitleTextColor(getResources().getColor(R.color.shou_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Matching by title means any screen whose title equals pref_title_category_notification
        // gets the switch, whatever fragment it shows.
        if (TextUtils.equals(getTitle(), getString(R.string.pref_title_category_notification))) {
            toolbar.inflateMenu(R.menu.notifications_switch);

            Menu menu = toolbar.getMenu();
            // The switch is the menu item's action view, so the cast needs the menu to declare it
            // as a SwitchCompat.
            SwitchCompat switchCompat = (SwitchCompat) MenuItemCompat.getActionView(menu.findItem(R.id.action_switch_notifications));
            // The switch starts from the stored flag, the same flag SettingsFragment reads to
            // enable its checkboxes when created.
            switchCompat.setChecked((SettingsStore.isNotificationsEnabled(this)));
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The broadcast goes out before the flag is stored; the receiver takes
                    // isChecked from the intent, so it does not depend on that order.
                    Intent i = new Intent("NotificationChanged");
                    i.putExtra("isChecked", isChecked);
                    LocalBroadcastManager.getInstance(ProfileSettingsActivity.this).sendBroadcast(i);
                    SettingsStore.setNotificationsEnabled(ProfileSettingsActivity.this, isChecked);
                }
            });
        }

        // 0, the default, adds nothing here and leaves the screen to onBuildHeaders; 1 and 2 load
        // their XML and wire its entries, and other values leave the list empty.
        int pref = getIntent().getIntExtra("show_setting", 0);
        switch (pref) {
            case 1:
                addPreferencesFromResource(R.xml.preference_broadcast);
                setupMiscPreferences();
                setupAudioPreferences();
                break;
            case 2:
                addPreferencesFromResource(R.xml.preference_record);
                setupRecordingPreferences();
                setupAudioPreferences();
                break;
        }
    }

    /**
     * Applies a color tint to the status and navigation bars on API 19.
     *
     * @param animate whether the bar tints are enabled
     */
    private void applyStatusBarTint(boolean animate) {
        // The translucent status flag is set on API 19 whatever animate is; only the tint's state
        // depends on it, and a new tint manager is made on each call.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager mTintManager = new SystemBarTintManager(this);
            if (animate) {
                mTintManager.setStatusBarTintEnabled(true); // enable status bar tint
                mTintManager.setNavigationBarTintEnabled(true); // enable navigation bar tint
                mTintManager.setTintColor(Color.parseColor("#FFd81b60")); // set a custom tint color for all system bars
            } else {
                mTintManager.setStatusBarTintEnabled(false); // disable status bar tint
                mTintManager.setNavigationBarTintEnabled(false); // disable navigation bar tint
            }
        }
    }
    /**
     * Analytics sessions open here and close in onStop, paired with the activity being visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        FlurryAgent.onEndSession(this);
    }

    /**
     * Populate the activity with the top-level headers.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Only the default screen shows headers; screens 1 and 2 show the list built in onCreate.
        if (getIntent().getIntExtra("show_setting", 0) == 0) {
            loadHeadersFromResource(R.xml.preference_headers_misc, target);
        }
    }

    /**
     * Each list opens in a screen of its own, as the title of the notification list is what adds
     * its switch in onCreate.
     */
    @Override
    public void onHeaderClick(Header header, int position) {
        // startWithFragment starts a new instance of this activity showing header.fragment with
        // its arguments and header.titleRes as title; no result is requested.
        startWithFragment(header.fragment, header.fragmentArguments, null, 0, header.titleRes, 0);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only SettingsFragment passes, so every header in preference_headers_misc must name it or
        // its screen is refused.
        return SettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * Wires the broadcast screen: the network type list and the server picker, then the shared
     * video entries. Called only for show_setting 1, after preference_broadcast is loaded.
     */
    private void setupMiscPreferences() {
        ListPreference networkQuality = (ListPreference) findPreference("pref_key_misc_network_type");
        // A list's summary shows its selected entry's text and the listener keeps it current; the
        // new value is looked up among the entry values, so it must be one of them.
        networkQuality.setSummary(networkQuality.getEntry());
        networkQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference) preference;
                lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);
                return true;
            }
        });

        final Preference server = findPreference("pref_key_misc_server");
        // The stored server label, when not empty, replaces the summary from the XML.
        if (!TextUtils.isEmpty(SettingsStore.getServerLabel(this))) {
            server.setSummary(SettingsStore.getServerLabel(this));
        }
        server.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final ServerPickerDialog dialog = new ServerPickerDialog();
                // The dialog stays open until a server is picked; the listener then closes it.
                dialog.setOnServerPickedListener(new ServerPickerDialog.ServerPickedListener() {
                    @Override
                    public void onServerPicked(String label, String region) {
                        server.setSummary(label);
                        // The label and region are stored under their own keys, not this entry's
                        // key, through this preference's editor.
                        server.getEditor()
                                .putString("pref_key_misc_server_label", label)
                                .putString("pref_key_misc_server_region", region)
                                .apply();
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), null);
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs.
                return false;
            }
        });

        setupVideoPreferences();
    }

    /**
     * Wires the recording screen: the recording directory picker, then the shared video entries.
     * Called only for show_setting 2.
     */
    private void setupRecordingPreferences() {
        final Preference recordingDir = findPreference("pref_key_misc_recording_dir");
        recordingDir.setSummary(SettingsStore.getRecordingDirectory(getBaseContext()));
        recordingDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker opens at the currently stored directory.
                final DirectoryPickerDialog dialog = DirectoryPickerDialog.newInstance("ExampleApp", SettingsStore.getRecordingDirectory(getBaseContext()));
                dialog.setOnDirectoryPickedListener(new DirectoryPickerDialog.DirectoryPickedListener() {
                    @Override
                    public void onDirectoryPicked(String path) {
                        recordingDir.setSummary(path);
                        // The picked path is stored under this entry's own key and shown as its
                        // summary; cancelling only closes the dialog.
                        recordingDir.getEditor()
                                .putString("pref_key_misc_recording_dir", path)
                                .apply();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancelled() {
                        dialog.dismiss();
                    }
                });
                dialog.show(getFragmentManager(), null);
                // As with the server entry, the click is left unconsumed.
                return false;
            }
        });

        setupVideoPreferences();
    }

    /**
     * Sets up the video engine and show-touches preferences.
     */
    private void setupVideoPreferences() {
        // Both engine lists get the same kind of listener, which shows the chosen entry's text as
        // summary.
        for (String key : new String[]{
                "pref_key_video_source_engine",
                "pref_key_video_encoding_engine"
        }) {
            ListPreference preference = (ListPreference) findPreference(key);
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference lp = (ListPreference) preference;
                    lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);
                    return true;
                }
            });
        }

        // Show touches setting
        CheckBoxPreference showTouches = (CheckBoxPreference) findPreference("pref_key_video_show_touches");
        showTouches.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean success = true;
                // When touches cannot be shown programmatically, only a toast is shown and
                // false is returned so the preference does not change.
                if (SystemUtils.isAtLeastMarshmallow()) {
                    Toasty.info(getBaseContext(), getString(R.string.toast_settings_show_touches_unenable), Toast.LENGTH_LONG).show();
                    success = false;
                } else {
                    // Before Marshmallow the system setting is written directly, 1 for on and 0
                    // for off, and true lets the checkbox keep the new value.
                    Settings.System.putInt(getBaseContext().getContentResolver(), "show_touches", (Boolean) newValue ? 1 : 0);
                }
                return success;
            }
        });

    }

    /**
     * Sets up the audio source and audio driver preferences.
     */
    private void setupAudioPreferences() {
        // Audio source selection
        final ListPreference audioSource = (ListPreference) findPreference("pref_key_audio_source");
        // Drop the last audio source entry on restricted devices
        if (!NGLScreen.isRooted() && SystemUtils.isAtLeastLollipop()) {
            // Only the entry labels are shortened; the entry values keep their full length, so a
            // stored value that pointed at the dropped entry still has an index, one past the last
            // label.
            CharSequence[] entries = audioSource.getEntries();
            CharSequence[] newEntries = new CharSequence[entries.length - 1];
            for (int i = 0; i < entries.length - 1; i++) {
                newEntries[i] = entries[i];
            }
            audioSource.setEntries(newEntries);
        }
        // Get the index of the current selected audio source, checking
        // if we need to alter the selection and summary
        if (audioSource.findIndexOfValue((String) audioSource.getValue()) == -1
                || audioSource.findIndexOfValue((String) audioSource.getValue()) >= audioSource.getEntries().length) {
            audioSource.setValueIndex(1);
            audioSource.setSummary(audioSource.getEntry());
        } else {
            // Otherwise only the summary is refreshed from the stored choice.
            audioSource.setSummary(audioSource.getEntry());
        }

        // Set the summary to the user-selected value
        audioSource.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressLint("InlinedApi")
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference lp = (ListPreference) preference;
                // The summary follows the chosen entry; the value must be an integer string, as it
                // is parsed to compare with REMOTE_SUBMIX.
                lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);

                // Check for supported device(ngl) and warn the user
                // if the internal audio source is selected
                if (preference.getKey().equals("pref_key_audio_source")
                        && Integer.parseInt((String) newValue) == MediaRecorder.AudioSource.REMOTE_SUBMIX) {
                    if (NGLScreen.isSupported()) {
                        if (!NGLScreen.isRooted()) {
                            Toasty.info(getBaseContext(), getString(R.string.toast_settings_audio_source_internal_need_root), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toasty.info(getBaseContext(), getString(R.string.toast_settings_audio_source_internal_not_supported), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });
        // Audio patch/restore preferences
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Preference patchDriver = findPreference("pref_key_audio_patch_driver");
            patchDriver.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Patching waits for the user to confirm in a dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingsActivity.this);
                    builder.setMessage(getString(R.string.toast_audio_driver_warning));
                    builder.setPositiveButton(R.string.alert_dialog_audio_patch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // patchAudioDriver's boolean result only decides which toast shows.
                            if (NGLScreen.patchAudioDriver(getBaseContext())) {
                                Toasty.info(getBaseContext(), getString(R.string.toast_audio_driver_patch_success), Toast.LENGTH_LONG).show();
                            } else {
                                Toasty.info(getBaseContext(), getString(R.string.toast_audio_driver_patch_fail), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.alert_dialog_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
            });
            Preference restoreDriver = findPreference("pref_key_audio_restore_driver");
            restoreDriver.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Restoring runs at once, with no confirmation, and reports its result in a
                    // toast.
                    if (NGLScreen.restoreAudioDriver()) {
                        Toasty.info(getBaseContext(), getString(R.string.toast_audio_driver_restore_success), Toast.LENGTH_LONG).show();
                    } else {
                        Toasty.info(getBaseContext(), getString(R.string.toast_audio_driver_restore_fail), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * type becomes "show_setting": 0 for the headers, 1 for preference_broadcast, 2 for
     * preference_record.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, ProfileSettingsActivity.class);
        // The extra is read in onCreate and onBuildHeaders of the new instance.
        intent.putExtra("show_setting", type);
        context.startActivity(intent);
    }

    /**
     * Shows the notification or misc preferences, as the "xml" argument says; any other value
     * leaves the screen empty. On the notification screen it follows the toolbar switch and sends
     * the switches to the account on each change.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Tracker analyticsTracker;

        // uptimes of the last three clicks on the about entry
        private long[] clickTimestamps = new long[3];

        /**
         * A broadcast without isChecked is taken as on.
         */
        private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isChecked = intent.getBooleanExtra("isChecked", true);
                setNotificationPrefsEnabled(isChecked);
            }
        };

        /**
         * Holds the account updates sent from onSharedPreferenceChanged; disposed in
         * onDestroyView, which drops any still in flight.
         */
        private CompositeDisposable subscription = new CompositeDisposable();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Obtain the shared Tracker instance.
            ShouApplication application = (ShouApplication) getActivity().getApplication();
            analyticsTracker = application.getTracker(ShouApplication.TrackerId.APP_TRACKER);

            // The argument comes with the header that opened this fragment; a switch on a string
            // needs it non-null.
            String xmlName = getArguments().getString("xml");
            switch (xmlName) {
                case "notifications":
                    addPreferencesFromResource(R.xml.preference_notifications);
                    // The receiver is registered only for the notifications screen. It keeps the
                    // checkboxes in step with the toolbar switch in ProfileSettingsActivity.
                    IntentFilter filter = new IntentFilter("NotificationChanged");
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, filter);
                    // The checkboxes start greyed or enabled from the stored master flag, before
                    // any broadcast arrives.
                    setNotificationPrefsEnabled(SettingsStore.isNotificationsEnabled(getActivity()));
                    // This fragment listens to its preference manager's shared preferences only on
                    // the notification screen.
                    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
                    break;
                case "misc":
                    addPreferencesFromResource(R.xml.preference_misc);
                    // The misc screen gets the fragment's own setupMiscPreferences, not the
                    // activity's method of the same name.
                    setupMiscPreferences();
                    break;
            }

        }

        /**
         * Enables or greys all nine notification checkboxes; each key must exist on this screen,
         * since the found preference is cast and used directly.
         */
        private void setNotificationPrefsEnabled(boolean isEnabled) {
            String[] prefsStringArray = new String[]{
                    "pref_key_notifications_vibrate",
                    "pref_key_notifications_ringthone",
                    "pref_key_notifications_notification_light",
                    "pref_key_notifications_new_followers",
                    "pref_key_notifications_likes",
                    "pref_key_notifications_moments",
                    "pref_key_notifications_new_broadcasts",
                    "pref_key_notifications_text",
                    "pref_key_notifications_tip",
            };

            for (String pref : prefsStringArray) {
                CheckBoxPreference checkBox = ((CheckBoxPreference) findPreference(pref));
                checkBox.setEnabled(isEnabled);
            }
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Pending account updates are dropped along with the view.
            subscription.dispose();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * A switched notification entry also goes to the account, which hands the switches back
         * at the next sign-in. The moment switch covers moment uploads and comments alike.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // The changed key is not looked at: every change in these shared preferences rebuilds
            // the whole settings object from SettingsStore and sends it.
            Context context = getActivity();
            NotificationSettings settings = new NotificationSettings();
            settings.receive_text_notification = SettingsStore.isTextEnabled(context);
            settings.receive_live_notification = SettingsStore.isNewBroadcastsEnabled(context);
            settings.receive_follow_notification = SettingsStore.isNewFollowersEnabled(context);
            settings.receive_like_notification = SettingsStore.isLikesEnabled(context);
            settings.receive_moment_upload_notification = SettingsStore.isMomentEnabled(context);
            settings.receive_comment_notification = SettingsStore.isMomentEnabled(context);
            settings.enable_notification_sound = SettingsStore.isRingtoneEnabled(context);
            // The update's answer is discarded and a failure goes to ErrorHandler.handle; each
            // call adds to subscription, which grows until the view is destroyed.
            subscription.add(new AccountAPI().updateNotificationSettings(settings)
                    .subscribe(account -> { }, ErrorHandler::handle));
        }

        /**
         * Wires the misc screen: version in the about summary, settings reset, a hidden action on
         * the about entry, web links, licenses and sign out.
         */
        private void setupMiscPreferences() {
            final Context context = getActivity();

            final Preference about = findPreference("pref_key_misc_about");
            // The about summary is a formatted string with the app's version name filled in.
            about.setSummary(getString(R.string.pref_summary_misc_about, AppUtils.getVersionName(context)));

            Preference resetTooltips = findPreference("pref_key_misc_reset");
            resetTooltips.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Resets the stored settings through SettingsStore and confirms with a short
                    // toast.
                    SettingsStore.resetSettings(context, true);
                    Toasty.info(context,
                            getString(R.string.toast_settings_reset),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            // Same key as the about entry above, so this listener goes on the about entry.
            Preference fakeCamera = findPreference("pref_key_misc_about");
            fakeCamera.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Shifts the last click times left and records this one; when the oldest of
                    // the three is no more than 500 ms old, FakeCamera starts. Clicks at 1000,
                    // 1200 and 1400 ms give 1000 >= 900, so it opens; clicks 600 ms apart from
                    // first to third do not.
                    System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);
                    clickTimestamps[clickTimestamps.length - 1] = SystemClock.uptimeMillis();

                    if (clickTimestamps[0] >= (SystemClock.uptimeMillis() - 500)) {
                        Intent uac = new Intent(getActivity(), FakeCamera.class);
                        // Any exception from starting it is caught and dropped, so the click still
                        // returns true.
                        try {
                            startActivity(uac);
                        } catch (Exception e) {
                        }
                    }
                    return true;
                }
            });

            // This and the other link entries below each open a fixed web page through
            // SystemUtils.openUrl.
            Preference twitter = findPreference("pref_key_misc_twitter");
            twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://twitter.com/ExampleApp");
                    return true;
                }
            });

            Preference googlePlus = findPreference("pref_key_misc_google_plus");
            googlePlus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://google.com/+ExampleApp");
                    return true;
                }
            });

            Preference openSourceLicenses = findPreference("pref_key_misc_open_source");
            openSourceLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The licenses page is read from the app's assets and shown by InfoActivity,
                    // with the TITLE extra as its title.
                    Intent intent = new Intent(context, InfoActivity.class);
                    Uri uri = Uri.parse("file:///android_asset/info/licenses.html");
                    intent.setData(uri);
                    intent.putExtra("TITLE", getString(R.string.pref_title_misc_open_source));
                    startActivity(intent);
                    return true;
                }
            });

            findPreference("pref_key_misc_sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Sign-out is left wholly to AccountActivity.signOut.
                    AccountActivity.signOut(context);
                    return true;
                }
            });

            Preference privacyPolicy = findPreference("pref_key_misc_privacy_policy");
            privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://app.example/pages/privacy");
                    return true;
                }
            });
            Preference termsOfService = findPreference("pref_key_misc_terms_of_service");
            termsOfService.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://app.example/pages/terms");
                    return true;
                }
            });

            Preference facebook = findPreference("pref_key_misc_facebook");
            facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://www.facebook.com/exampleapp");
                    return true;
                }
            });

            Preference instagram = findPreference("pref_key_misc_instagram");
            instagram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.openUrl(context, "https://instagram.com/exampleapp");
                    return true;
                }
            });
        }
    }

}
