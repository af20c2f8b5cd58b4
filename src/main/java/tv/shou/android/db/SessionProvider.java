/*
 * Stores key/value rows in the sessions table of sessions.db and serves them through the
 * content-provider calls. The whole-table uri (sessions) passes the caller's selection through
 * unchanged, while for a row uri (sessions/#) where and whereArgs put an _id test in front of it.
 * Each successful insert, and every update and delete, notifies observers of the uri it was given.
 * Query registers its cursor on that same uri, so open cursors hear of those changes.
 */
package tv.shou.android.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over one SQLite table of key/value rows: the signed-in session and the app's
 * settings (see KeyValueStore). Deleting sessionsUri signs the user out.
 */
public class SessionProvider extends ContentProvider {

    private static final String AUTHORITY = "tv.shou.android.provider.session";

    public final static Uri sessionsUri = Uri.parse("content://" + AUTHORITY + "/sessions");
    public final static Uri CONTENT_URI = sessionsUri;

    private static final int URI_MATCH_SESSIONS = 10;
    private static final int URI_MATCH_ONE_SESSION = 11;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "sessions", URI_MATCH_SESSIONS);
        // The # wildcard matches only a numeric segment, so sessions/abc matches neither pattern.
        uriMatcher.addURI(AUTHORITY, "sessions/#", URI_MATCH_ONE_SESSION);
    }

    private static final String SESSIONS_TABLE = "sessions";

    private SessionDbHelper dbHelper;

    private static class SessionDbHelper extends SQLiteOpenHelper {

        SessionDbHelper(Context context) {
            super(context, "sessions.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SESSIONS_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising the version number drops the table, with every stored session and setting,
            // before recreating it empty.
            db.execSQL("DROP TABLE IF EXISTS " + SESSIONS_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new SessionDbHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return uriMatcher.match(uri) == URI_MATCH_ONE_SESSION
                ? "vnd.android.cursor.item/vnd.tv.shou.session"
                : "vnd.android.cursor.dir/vnd.tv.shou.session";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(SESSIONS_TABLE, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Without this the cursor would not be told of the notifyChange calls made on the same
        // uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(SESSIONS_TABLE, null, values);
        if (id < 0) {
            // SQLite's insert returns -1 when the row is refused, for example when values lacks
            // the NOT NULL key column.
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned uri is built on sessionsUri even when the call came in on a row uri.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(SESSIONS_TABLE, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(SESSIONS_TABLE,
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** A row's uri (sessions/#) narrows the selection to that row's _id. */
    private static String where(Uri uri, String selection) {
        if (uriMatcher.match(uri) != URI_MATCH_ONE_SESSION) {
            return selection;
        }
        // For sessions/5 with selection "key = ?" this gives "_id = ? AND (key = ?)"; the
        // parentheses keep an OR in the caller's selection from bypassing the _id test.
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uriMatcher.match(uri) != URI_MATCH_ONE_SESSION) {
            return selectionArgs;
        }
        // This is the numeric # segment. It goes first because the _id placeholder comes first in
        // the where clause, so sessions/5 with args ["user_token"] yields ["5", "user_token"].
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
