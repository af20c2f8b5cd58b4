/*
 * Stores key/value pairs as text rows at SessionProvider.CONTENT_URI through the app's
 * ContentResolver. Each typed putter turns its value into a string with String.valueOf. Each typed
 * getter reads the string back, using the default's string form as the fallback, then parses it
 * and returns the default if parsing throws. Lookups match the key with a LIKE selection and use
 * the first row returned; put updates that row by its _id or else inserts a new row.
 */
package tv.shou.android.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import tv.shou.android.ShouApplication;
import tv.shou.android.util.CursorUtils;

public class KeyValueStore {

    private static final String[] keyValueProjection = new String[]{"key", "value"};
    private static final String[] valueProjection = new String[]{"value"};
    private static final String[] _IDProjection = new String[]{"_id"};

    private ContentResolver resolver;

    public KeyValueStore() {
        // ShouApplication.appContext must already be set when a store is constructed.
        this.resolver = ShouApplication.appContext.getContentResolver();
    }

    public void putBoolean(final String key, final boolean value) {
        put(key, value);
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        try {
            // Example: with no row, getString returns "false" and this yields false.
            // Boolean.parseBoolean does not throw, and any text other than a case-insensitive
            // "true" gives false.
            return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public void putInt(final String key, final int value) {
        put(key, value);
    }

    public int getInt(final String key, final int defaultValue) {
        try {
            // A stored value such as "abc", or a null value, makes parseInt throw
            // NumberFormatException, which is caught so the default comes back.
            return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public void putLong(final String key, final long value) {
        put(key, value);
    }

    public long getLong(final String key, final long defaultValue) {
        try {
            return Long.parseLong(getString(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public void putString(final String key, final String value) {
        put(key, value);
    }

    /**
     * Query errors are printed and the default is returned. A row whose value is SQL NULL returns
     * null, not the default.
     */
    public String getString(final String key, final String defaultValue) {
        String result = defaultValue;
        Uri uri = SessionProvider.CONTENT_URI;
        Cursor cur =
                null;
        try {
            // The key is used as a LIKE pattern, so the characters % and _ in it act as wildcards,
            // and the first row the provider returns is the one that is read.
            cur = resolver.query(uri, valueProjection, "key like ?",
                    new String[]{key}, null);

            if (cur != null && cur.moveToFirst()) {
                result = cur.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.close(cur);
        }
        return result;
    }

    /**
     * Every row matching the pattern is deleted and the count is returned; unlike the other
     * methods, exceptions from the resolver are not caught here.
     */
    public int remove(String key) {
        int result = 0;
        Uri uri = SessionProvider.CONTENT_URI;
        result = resolver.delete(uri, "key like ?",
                new String[]{key});
        return result;
    }

    private void put(final String key, final Object val) {
        Uri uri = SessionProvider.CONTENT_URI;
        Cursor cur =
                null;
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            // A null value is stored as NULL rather than the text "null".
            values.put("value", val == null ? null : String.valueOf(val));

            cur = resolver.query(uri, _IDProjection, "key like ?",
                    new String[]{key}, null);

            // Only the first matching row is updated, through a URI with its _id appended; with no
            // match, a new row is inserted at the base URI.
            if (cur != null && cur.moveToFirst()) {
                //update
                int id = cur.getInt(0);
                // 创建Uri
                uri = ContentUris.withAppendedId(SessionProvider.CONTENT_URI, id);
                // 根据_id更新数据
                resolver.update(uri, values, null, null);
            } else {
                //insert
                resolver.insert(uri, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CursorUtils.close(cur);
        }
    }

}
