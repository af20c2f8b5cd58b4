package tv.shou.android.ui.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.NotificationSettings;
import tv.shou.android.base.LifecycleFragment;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.error.ErrorHandler;

/**
 * The signed-in user's settings, opened from the profile: which notifications arrive, and the
 * floating bubble and auto restart while broadcasting.
 */
public class ProfileSettingsActivity extends ToolbarActivity {

    /**
     * flags are added to the intent (Intent.FLAG_ACTIVITY_...), 0 for none.
     */
    public static void start(Context context, int flags) {
        Intent intent = new Intent(context, ProfileSettingsActivity.class);
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // After recreation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, new ProfileSettingsFragment(), "single_pane")
                    .commit();
        }
    }

    /**
     * The switches are kept in the default preferences, where SettingsStore reads them. The
     * notification switches also go to the account, which hands them back at the next sign-in.
     */
    public static class ProfileSettingsFragment extends LifecycleFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private AccountAPI accountApi;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preference_profile);
            accountApi = new AccountAPI();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (key.startsWith("pref_key_notifications_")) {
                sendNotificationSettings();
            }
        }

        private void sendNotificationSettings() {
            Context context = getContext();
            NotificationSettings settings = new NotificationSettings();
            settings.receive_text_notification = SettingsStore.isTextEnabled(context);
            settings.receive_live_notification = SettingsStore.isNewBroadcastsEnabled(context);
            settings.receive_follow_notification = SettingsStore.isNewFollowersEnabled(context);
            settings.receive_like_notification = SettingsStore.isLikesEnabled(context);
            // The moment switch covers moment uploads and comments alike.
            settings.receive_moment_upload_notification = SettingsStore.isMomentEnabled(context);
            settings.receive_comment_notification = SettingsStore.isMomentEnabled(context);
            settings.enable_notification_sound = SettingsStore.isRingtoneEnabled(context);
            accountApi.updateNotificationSettings(settings)
                    .compose(this.<Account>lifecycle())
                    .subscribe(new Consumer<Account>() {
                        @Override
                        public void accept(Account account) throws Exception {
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            ErrorHandler.handle(throwable);
                        }
                    });
        }
    }
}
