/*
 * Opens the settings the way a user reaches them, from the settings button on their own profile,
 * and walks its two header lists. In the notifications list, a switched entry is stored on the
 * device and sent to the account on the server. In the misc list, the about entry opens the camera
 * on its third tap, the licences entry opens an info page, and sign-out drops the token. The
 * helpers chain the screens: openSettings signs up and opens settings, openList taps a header and
 * builds the screen it started, list finds the preference fragment, and click taps an entry by its
 * key. openSettings leaves the main-thread scheduler on trampoline for the steps that follow it.
 */
package tv.shou.android.ui.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;

import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.ui.account.InfoActivity;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.ui.record.FakeCamera;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsActivityTest extends ServerTestBase {

    @Test
    public void theOwnProfilesSettingsButtonOpensTheSettingsWithTheirLists() {
        ProfileSettingsActivity settings = openSettings("setter");
        ListAdapter headers = settings.getListView().getAdapter();
        // Two headers: notifications at position 0 and misc at position 1, the positions the other
        // tests pass to openList.
        assertEquals(2, headers.getCount());
    }

    @Test
    public void aSwitchedNotificationEntryIsStoredAndSentToTheAccount() throws Exception {
        ProfileSettingsActivity notifications = openList(openSettings("switcher"), 0);
        Toolbar toolbar = notifications.findViewById(R.id.toolbar);
        SwitchCompat all = (SwitchCompat) toolbar.getMenu().findItem(R.id.action_switch_notifications).getActionView();
        // The master switch is the toolbar item's action view, and it starts switched on.
        assertTrue(all.isChecked());

        click(notifications, "pref_key_notifications_likes");

        assertFalse(SettingsStore.isLikesEnabled(notifications));
        // The change reaches the server asynchronously. The loop logs in again, up to 100 times at
        // 50 ms, until the server reports likes off; each login reads the account afresh rather
        // than the local copy.
        for (int i = 0; i < 100 && loginAgain("switcher").is_like_notification_enabled; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(loginAgain("switcher").is_like_notification_enabled);

        // Turning the master switch off must both store the setting and disable the dependent
        // entries, shown here by the text entry.
        all.setChecked(false);
        ShadowLooper.idleMainLooper();
        assertFalse(SettingsStore.isNotificationsEnabled(notifications));
        assertFalse(list(notifications).getPreferenceScreen().findPreference("pref_key_notifications_text").isEnabled());
    }

    @Test
    public void aboutTappedThreeTimesOpensTheCameraAndTheLicencesOpenTheirPage() {
        ProfileSettingsActivity misc = openList(openSettings("reader"), 1);
        // Runs main-looper work due within the next second, so anything queued while the list
        // opened is done before the taps start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        click(misc, "pref_key_misc_about");
        click(misc, "pref_key_misc_about");
        // Two taps start nothing; only the third opens the camera.
        assertNull(shadowOf(misc).getNextStartedActivity());
        click(misc, "pref_key_misc_about");
        assertEquals(FakeCamera.class.getName(), shadowOf(misc).getNextStartedActivity().getComponent().getClassName());

        click(misc, "pref_key_misc_open_source");
        Intent licences = shadowOf(misc).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals("file:///android_asset/info/licenses.html", licences.getDataString());
        // Building the info activity from the recorded intent checks that it starts with the
        // licences URI.
        Robolectric.buildActivity(InfoActivity.class, licences).setup();
    }

    @Test
    public void signingOutFromTheMiscListOpensTheLandingScreen() {
        ProfileSettingsActivity misc = openList(openSettings("leaver"), 1);

        click(misc, "pref_key_misc_sign_out");

        // click idles the main looper once, so the token must already be gone here.
        assertFalse(new UserAPI().hasToken());
        // The server's address is a setting of the device, not of the account: it stays.
        assertEquals("http://localhost:" + server.port() + "/", ShouAPI.getBaseUrl());
        Intent next = shadowOf(misc).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Signs the user up and taps the settings button on the own profile. */
    private ProfileSettingsActivity openSettings(String name) {
        User me = signUp(name);
        new UserAPI().saveAccount(me);
        // The signed-up user's own id is passed, because the settings button is tapped on the
        // user's own profile.
        Intent intent = new Intent(ProfileActivity.class.getName()).setClassName(
                "tv.shou.android", ProfileActivity.class.getName()).putExtra("userId", me.id);
        // The profile gets its answers on the main looper, as on a phone, not on the threads that
        // fetch them while its fragments are still being made.
        RxAndroidPlugins.reset();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // Waits up to 100 rounds of 50 ms for the loading view to leave VISIBLE, idling the main
        // looper each round so fetched answers are delivered.
        for (int i = 0; i < 100 && profile.findViewById(R.id.loading).getVisibility() == View.VISIBLE; i++) {
            SystemClock.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // From here, main-thread work runs at once on the calling thread, so the settings screens
        // and clicks complete synchronously; the handler is left set after this method returns.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        profile.findViewById(R.id.iv_setting).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileSettingsActivity.class, next).setup().get();
    }

    /** Taps the header at position, and opens the screen that it starts. */
    private ProfileSettingsActivity openList(ProfileSettingsActivity settings, int position) {
        // The header is picked by position alone; a null view is enough for performItemClick.
        settings.getListView().performItemClick(null, position, position);
        Intent next = shadowOf(settings).getNextStartedActivity();
        ProfileSettingsActivity list = Robolectric.buildActivity(ProfileSettingsActivity.class, next).setup().get();
        assertNotNull(list(list));
        return list;
    }

    private static PreferenceFragment list(Activity activity) {
        // Takes the first fragment of the platform fragment manager, not the support one, and
        // expects it to be the preference list.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the entry with the key in the list, as a user's tap on its row does. */
    private static void click(Activity activity, String key) {
        // The entry is looked up by key in the list's adapter rather than by position, so the
        // tests do not depend on the order of the entries.
        ListView listView = list(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The instanceof check skips adapter items that are not preferences.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                listView.performItemClick(null, i, i);
                // Idles once so that work posted by the click runs before the caller checks its
                // effects.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when no row in the list has the key.
        throw new AssertionError("no entry " + key);
    }

    private static User loginAgain(String name) {
        // Logs in with the name plus "@example.com" and "secret123", which must match what signUp
        // registered, and blocks for the first answer.
        return new AccountAPI().loginByIdentify(name + "@example.com", "secret123").blockingFirst();
    }
}
