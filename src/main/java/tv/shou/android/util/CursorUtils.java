package tv.shou.android.util;

import android.database.Cursor;

/**
 * Cursor helpers.
 */
public class CursorUtils {

    /** Closes the cursor unless it is null or already closed. */
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
