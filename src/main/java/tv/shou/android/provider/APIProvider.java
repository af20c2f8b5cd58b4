/*
 * A ContentProvider over a local SQLite database with three tables: users, casts, and following,
 * which holds (from_id, to_id) pairs of user ids. A static UriMatcher turns each URI into a code
 * from 0 to 6. Every operation switches on that code to choose a table, adding an "_id=" condition
 * for the single-row forms. query can also join following with users to list either side of a
 * connection. Inserts skip rows that collide with a unique index, and successful writes notify
 * observers, with changes under following also signalled on the matching followers URI.
 */
package tv.shou.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import tv.shou.android.util.Logger;

public class APIProvider extends ContentProvider {
    /**
     * These URIs use the same authority as the UriMatcher patterns. AccountActivity.logOut deletes
     * through castsUri, followingUri and usersUri with no selection, which empties those tables.
     */
    public final static Uri castsUri = Uri.parse("content://tv.shou.android.provider.api/casts");
    public final static Uri usersUri = Uri.parse("content://tv.shou.android.provider.api/users");
    public final static Uri followingUri = Uri
            .parse("content://tv.shou.android.provider.api/following");
    public final static Uri followersUri = Uri
            .parse("content://tv.shou.android.provider.api/followers");

    /**
     * String.format fills the first %s with the table name and the next 19 with column names in
     * order, so each type line pairs with a name by position. Here user_id, username, biography,
     * avatar_small, avatar_large and avatar_medium are the NOT NULL text columns. Adding a column
     * needs both a type line and a name in the same position.
     */
    private final static String CREATE_USERS_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s INTEGER PRIMARY KEY," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s TEXT," +
                    "%s TEXT," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s INTEGER" +
                    ");",
            "users",
            "_id",
            "user_id",
            "user_token",
            "web_url",
            "email",
            "username",
            "display_name",
            "biography",
            "avatar_small",
            "num_views",
            "num_videos",
            "num_following",
            "num_followers",
            "is_followed_by",
            "is_following",
            "avatar_large",
            "avatar_medium",
            "firebase_jwt",
            "archive_casts");

    /**
     * Pairs type lines with names by position, as above. Here stage is the only NOT NULL integer
     * and duration the only REAL column; thumbnail, created_at, updated_at, user_avatar, app_icon
     * and user_name are required text.
     */
    private final static String CREATE_CASTS_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s INTEGER PRIMARY KEY," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s INTEGER NOT NULL," +
                    "%s REAL," +
                    "%s INTEGER," +
                    "%s INTEGER," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s INTEGER," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s INTEGER," +
                    "%s TEXT" +
                    ");",
            "casts",
            "_id",
            "user_id",
            "cast_id",
            "cast_token",
            "cast_title",
            "stage",
            "duration",
            "video_width",
            "video_height",
            "thumbnail",
            "playback_url",
            "created_at",
            "updated_at",
            "picks",
            "user_avatar",
            "app_icon",
            "user_name",
            "user_is_following",
            "user_display_name");

    /**
     * Each following row links two users by their user_id values; query joins on to_id or from_id.
     * All three columns are required text.
     */
    private final static String CREATE_FOLLOWING_TABLE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "%s INTEGER PRIMARY KEY," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL," +
                    "%s TEXT NOT NULL" +
                    ");",
            "following",
            "_id",
            "from_id",
            "to_id",
            "followed_at");

    /**
     * Created in onCreate. The database file itself is opened only on the first
     * getReadableDatabase or getWritableDatabase call in an operation.
     */
    private DatabaseHelper dbHelper;

    /**
     * Filled once in the static block at the end of the class. Its codes must stay in step with
     * every switch below.
     */
    private static final UriMatcher uriMatcher;

    public APIProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here. Opening or creating "api.db" waits until the first query
        // or write.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String contentType;

        // Collection codes return dir MIME types and the # forms return item types. Any code
        // without a case here throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 0:
                contentType = "vnd.android.cursor.dir/vnd.tv.shou.android.users";
                break;
            case 1:
                contentType = "vnd.android.cursor.item/vnd.tv.shou.android.user";
                break;
            case 2:
                contentType = "vnd.android.cursor.dir/vnd.tv.shou.android.casts";
                break;
            case 3:
                contentType = "vnd.android.cursor.item/vnd.tv.shou.android.cast";
                break;
            case 4:
                contentType = "vnd.android.cursor.dir/vnd.tv.shou.android.following";
                break;
            case 6:
                contentType = "vnd.android.cursor.item/vnd.tv.shou.android.following";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return contentType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // For a single-row code, the id comes from the second path segment, e.g. users/42 adds
        // "_id=42". UriMatcher's "#" matches only digits, so that segment is numeric.
        // SQLiteQueryBuilder ANDs the appendWhere text with the caller's selection.
        switch (uriMatcher.match(uri)) {
            case 0:
                queryBuilder.setTables("users");
                break;
            case 1:
                queryBuilder.setTables("users");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 2:
                queryBuilder.setTables("casts");
                break;
            case 3:
                queryBuilder.setTables("casts");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 4:
                // Code 4 joins on to_id, so each row pairs a following record with the user being
                // followed. Code 5 joins on from_id to give the user who follows.
                queryBuilder.setTables("following INNER JOIN users ON (following.to_id = users.user_id)");
                break;
            case 5:
                queryBuilder.setTables("following INNER JOIN users ON (following.from_id = users.user_id)");
                break;
            case 6:
                queryBuilder.setTables("following INNER JOIN users ON (following.to_id = users.user_id)");
                /*
                 * Restrict the join to the following row whose _id is
                 * given in the incoming URI.
                 */
                queryBuilder.appendWhere("following._id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // CONFLICT_IGNORE makes a row that breaks a unique index or NOT NULL column be skipped
        // rather than raise an exception. insertWithOnConflict then returns -1, so result stays
        // null. Users and casts log that case; following returns null silently.
        switch (uriMatcher.match(uri)) {
            case 0:
                long user_row = db.insertWithOnConflict("users", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                // If the insert succeeded, the row ID exists.
                if (user_row > 0) {
                    // Creates a URI with the row ID pattern and the new row ID appended to it.
                    result = ContentUris.withAppendedId(usersUri, user_row);
                    // Notifies observers registered against this provider that the data changed.
                    getContext().getContentResolver().notifyChange(result, null, false);
                } else {
                    // If the insert didn't succeed, then the row ID is <= 0.
                    Logger.error("APIProvider", "Error %d in insert(%s)", user_row, uri);
                }
                break;
            case 2:
                long cast_row = db.insertWithOnConflict("casts", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                // If the insert succeeded, the row ID exists.
                if (cast_row > 0) {
                    // Creates a URI with the row ID pattern and the new row ID appended to it.
                    result = ContentUris.withAppendedId(castsUri, cast_row);
                    // Notifies observers registered against this provider that the data changed.
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    // If the insert didn't succeed, then the row ID is <= 0.
                    Logger.error("APIProvider", "Error %d in insert(%s)", cast_row, uri);
                }
                break;
            case 4:
                long user_following = db.insertWithOnConflict("following", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
                // If the insert succeeded, the row ID exists.
                if (user_following > 0) {
                    // A new following row changes both the following and followers lists, so both
                    // are notified with the new row id appended. result is reassigned, so the
                    // caller receives the followers Uri.
                    result = ContentUris.withAppendedId(followingUri, user_following);
                    getContext().getContentResolver().notifyChange(result, null);

                    result = ContentUris.withAppendedId(followersUri, user_following);
                    getContext().getContentResolver().notifyChange(result, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;

        int count = 0;
        final int matchedUri = uriMatcher.match(uri);

        switch (matchedUri) {
            case 0:
                // Performs the delete.
                count = db.delete("users", selection, selectionArgs);
                break;
            case 1:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.delete("users", finalWhere, selectionArgs);
                break;
            case 2:
                count = db.delete("casts", selection, selectionArgs);
                break;
            case 3:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.delete("casts", finalWhere, selectionArgs);
                break;
            case 4:
                count = db.delete("following", selection, selectionArgs);
                break;
            case 6:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.delete("following", finalWhere, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If the delete succeeded, notify a change and return the number of affected rows.
        if (count > 0) {
            // The third argument false asks not to sync this change to the network. Observers of
            // the URI and its descendants are told that rows went away.
            getContext().getContentResolver().notifyChange(uri, null, false);

            if (matchedUri == 4 || matchedUri == 6) {
                // String replacement maps the path to its followers counterpart, e.g.
                // .../following/12 becomes .../followers/12. Observers of either side of a
                // connection are then refreshed.
                Uri reverseConnection = Uri.parse(uri.toString().replace("/following", "/followers"));
                getContext().getContentResolver().notifyChange(reverseConnection, null, false);
            }
        } else {
            // If the delete did not succeed, log the error.
            Logger.error("APIProvider", "Error %d in delete(%s, %s)", count, uri, selection);
        }

        return count;
    }

    /**
     * Builds its WHERE clause the same way as delete. With CONFLICT_IGNORE, a row whose new values
     * would collide with a unique index or a NOT NULL column is left unchanged and not counted in
     * the result.
     */
    @Override
    public int update(Uri uri, ContentValues values,
            String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;

        int count = 0;
        final int matchedUri = uriMatcher.match(uri);

        switch (matchedUri) {
            case 0:
                // Performs the update.
                count = db.updateWithOnConflict("users", values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 1:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.updateWithOnConflict("users", values, finalWhere,
                        selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 2:
                count = db.updateWithOnConflict("casts", values, selection,
                        selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 3:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.updateWithOnConflict("casts", values, finalWhere, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 4:
                count = db.updateWithOnConflict("following", values, selection, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 6:
                finalWhere = "_id=" + uri.getPathSegments().get(1);

                if (!TextUtils.isEmpty(selection)) {
                    finalWhere = finalWhere + " AND (" + selection + ")";
                }

                count = db.updateWithOnConflict("following", values, finalWhere, selectionArgs,
                        SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If the update succeeded, notify a change and return the number of affected rows.
        if (count > 0) {
            // Only a nonzero count notifies. Following updates also notify the followers path
            // built by the same string replacement as in delete.
            getContext().getContentResolver().notifyChange(uri, null);

            if (matchedUri == 4 || matchedUri == 6) {
                Uri reverseConnection = Uri.parse(uri.toString().replace("/following", "/followers"));
                getContext().getContentResolver().notifyChange(reverseConnection, null);
            }
        } else {
            // If the update did not succeed, log the error.
            Logger.error("APIProvider", "Error %d in update(%s, %s)", count, uri, selection);
        }
        return count;
    }

    /**
     * Manages the "api.db" file at schema version 19. Raising that number makes SQLiteOpenHelper
     * call onUpgrade on the next open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "api.db", null, 19);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USERS_TABLE);
            // These unique indexes are what CONFLICT_IGNORE reacts to. A second user with the same
            // user_id or username is skipped, as is a cast repeating (cast_id, cast_token, picks)
            // or a repeated (from_id, to_id) follow pair.
            db.execSQL("CREATE UNIQUE INDEX index_users_user_id ON users(user_id);");
            db.execSQL("CREATE UNIQUE INDEX index_users_username ON users(username);");
            db.execSQL("CREATE INDEX index_users_is_following ON users(is_following);");
            db.execSQL("CREATE INDEX index_users_is_followed_by ON users(is_followed_by);");

            db.execSQL(CREATE_CASTS_TABLE);
            db.execSQL("CREATE INDEX index_casts_user_id ON casts(user_id);");
            // Uniqueness of casts covers the three columns together, so the same cast_id may
            // appear in several rows if cast_token or picks differ.
            db.execSQL("CREATE UNIQUE INDEX index_casts_cast_id ON casts(cast_id, cast_token, picks);");

            db.execSQL(CREATE_FOLLOWING_TABLE);
            db.execSQL("CREATE INDEX index_following_from ON following(from_id);");
            db.execSQL("CREATE INDEX index_following_to ON following(to_id);");
            db.execSQL("CREATE INDEX index_following_followed_at ON following(followed_at);");
            db.execSQL("CREATE UNIQUE INDEX index_following_from_to ON following(from_id, to_id);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change discards all rows of the three tables and recreates the schema
            // through onCreate; nothing is migrated.
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS casts");
            db.execSQL("DROP TABLE IF EXISTS following");
            onCreate(db);
        }
    }

    static {
        // Codes: 0 users, 1 users/#, 2 casts, 3 casts/#, 4 following, 5 followers, 6 following/#.
        // A URI that matches none gives NO_MATCH, which reaches the throwing default branches.
        // Code 5 is handled only in query.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("tv.shou.android.provider.api", "users", 0);
        uriMatcher.addURI("tv.shou.android.provider.api", "users/#", 1);
        uriMatcher.addURI("tv.shou.android.provider.api", "casts", 2);
        uriMatcher.addURI("tv.shou.android.provider.api", "casts/#", 3);
        uriMatcher.addURI("tv.shou.android.provider.api", "following", 4);
        uriMatcher.addURI("tv.shou.android.provider.api", "followers", 5);
        uriMatcher.addURI("tv.shou.android.provider.api", "following/#", 6);
    }
}
