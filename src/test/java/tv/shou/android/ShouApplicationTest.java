/*
 * Checks that booting installs ShouApplication as the app context and stores the bundled blacklist
 * array, joined with commas, under key_apps_blacklist in KeyValueStore.
 */
package tv.shou.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.shou.android.db.KeyValueStore;

@RunWith(RobolectricTestRunner.class)
public class ShouApplicationTest {

    @Test
    public void bootFillsTheBlacklistFromTheBundledList() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ShouApplication);
        assertSame(app, ShouApplication.appContext);

        String expected = TextUtils.join(",",
                app.getResources().getStringArray(R.array.app_accessibility_blacklist));
        // Makes sure the bundled array has known content before the stored value is compared with
        // it.
        assertTrue(expected.contains("com.whatsapp"));
        // A null default means a missing key reads as null and fails the comparison.
        assertEquals(expected, new KeyValueStore().getString("key_apps_blacklist", null));
    }
}
