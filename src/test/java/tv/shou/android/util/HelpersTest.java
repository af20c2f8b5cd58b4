/*
 * Covers small utilities. It checks short and spoken time-ago text from TimeAgoFormatter and short
 * counts from StringUtils. It also checks SettingsStore defaults and how a server User's settings
 * are copied into the default shared preferences. Finally, it checks how DocumentPathUtils turns a
 * downloads document URI into a file path.
 */
package tv.shou.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.Surface;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tv.shou.android.SettingsStore;
import tv.shou.android.api.model.Preference;
import tv.shou.android.api.model.User;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeAgoInShortFormAndForDisplay() {
        DateTime now = DateTime.now();
        assertEquals("42s", TimeAgoFormatter.formatTimeAgo(now.minusSeconds(42).toString()));
        // 119 seconds still gives "1m", so minutes are rounded down, not to the nearest.
        assertEquals("1m", TimeAgoFormatter.formatTimeAgo(now.minusSeconds(119).toString()));
        // 3 hours 5 minutes shows only the whole hours.
        assertEquals("3h", TimeAgoFormatter.formatTimeAgo(now.minusHours(3).minusMinutes(5).toString()));
        assertEquals("2d", TimeAgoFormatter.formatTimeAgo(now.minusDays(2).toString()));

        TimeAgoFormatter formatter = new TimeAgoFormatter(RuntimeEnvironment.getApplication());
        long nowMillis = System.currentTimeMillis();
        // The extra 500 ms puts the time just past five minutes, so the result stays "5 minutes
        // ago" even if the clock moves during the call.
        assertEquals("5 minutes ago", formatter.formatTimeAgo(nowMillis - 5 * 60 * 1000 - 500));
        // Past a week the date is shown instead.
        String old = formatter.formatTimeAgo(nowMillis - 30L * 24 * 3600 * 1000);
        assertFalse(old.contains("ago"));
    }

    @Test
    public void countsInShortForm() {
        assertEquals("999", StringUtils.formatCount(999));
        assertEquals("1K", StringUtils.formatCount(1000));
        // 1299 gives "1.2K": one decimal, cut rather than rounded, while 1000 gives "1K" with no
        // ".0".
        assertEquals("1.2K", StringUtils.formatCount(1299));
        assertEquals("1.5M", StringUtils.formatCount(1500000));
    }

    @Test
    public void settingsDefaultsAndTheAccountsSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // Videos are landscape by default: a phone held upright needs a quarter turn.
        assertEquals(90, SettingsStore.getOrientationRotation(app, Surface.ROTATION_0));
        assertEquals(0, SettingsStore.getOrientationRotation(app, Surface.ROTATION_90));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_video_orientation", "1").commit();
        assertEquals(0, SettingsStore.getOrientationRotation(app, Surface.ROTATION_0));

        // Like notifications are on when nothing is stored.
        assertTrue(SettingsStore.isLikesEnabled(app));
        User user = new User();
        user.is_like_notification_enabled = false;
        user.is_text_notification_enabled = true;
        user.preference = new Preference();
        user.preference.video_encoding_engine = 2;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_video_encoding_engine", "1").commit();
        // Even with overwrite false, the account's notification flags are copied: likes off, text
        // on.
        SettingsStore.applyUserSettings(app, user, false);
        assertFalse(SettingsStore.isLikesEnabled(app));
        assertTrue(SettingsStore.isTextEnabled(app));
        // The engine chosen on this device stays unless overwrite is asked for.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("pref_key_video_encoding_engine", null));
        // With overwrite true, the account's engine replaces the device's and is stored as the
        // string "2".
        SettingsStore.applyUserSettings(app, user, true);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("pref_key_video_encoding_engine", null));
    }

    @Test
    public void aDownloadWithoutARowNumberHasNoPath() {
        Application app = RuntimeEnvironment.getApplication();
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        // Registers a provider with that authority for the documents provider intent, so the URIs
        // below are treated as document URIs.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);

        // A "raw:" document id carries the file path, which comes back as it is once the prefix is
        // removed.
        assertEquals("/storage/emulated/0/Download/a.mp4", DocumentPathUtils.getPath(app,
                DocumentsContract.buildDocumentUri(downloads, "raw:/storage/emulated/0/Download/a.mp4")));
        // An id that is neither "raw:" nor a row number gives null.
        assertNull(DocumentPathUtils.getPath(app,
                DocumentsContract.buildDocumentUri(downloads, "msf:12")));
    }
}
