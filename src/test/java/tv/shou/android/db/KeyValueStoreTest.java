/*
 * Checks three things about KeyValueStore: typed values come back by key, a second put to a key
 * replaces the first, and a missing or unreadable value yields the caller's default.
 */
package tv.shou.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

    @Test
    public void valuesRoundTripAndAPutOverwritesTheOneRow() {
        KeyValueStore store = new KeyValueStore();
        store.putInt("count", 3);
        store.putLong("time", 1234567890123L);
        store.putBoolean("flag", true);
        assertEquals(3, store.getInt("count", 0));
        assertEquals(1234567890123L, store.getLong("time", 0L));
        assertTrue(store.getBoolean("flag", false));

        store.putString("name", "first");
        store.putString("name", "second");
        assertEquals("second", store.getString("name", null));
        // remove returns the number of rows deleted. A count of 1 shows that the two puts left a
        // single row.
        assertEquals(1, store.remove("name"));
        assertEquals("gone", store.getString("name", "gone"));
    }

    @Test
    public void missingOrUnreadableValuesGiveTheDefault() {
        KeyValueStore store = new KeyValueStore();
        assertEquals(5, store.getInt("absent", 5));
        assertTrue(store.getBoolean("absent", true));

        store.putString("text", "not a number");
        // Text that does not parse as an int falls back to the default, 7.
        assertEquals(7, store.getInt("text", 7));
        // Any text but "true" reads as false, whatever the default.
        assertFalse(store.getBoolean("text", true));
    }
}
