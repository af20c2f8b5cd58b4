/*
 * Stores notification messages in a local SQLite table and serves them through a content provider,
 * with static helpers that turn Message objects into rows and send them through the
 * ContentResolver. Inserts skip any row whose id is already stored. After inserting, the provider
 * notifies observers of both the table URI and LIST_URI. The status column works as the unread
 * flag: insertMessage stores 1, insertMessages stores 0, and markAsRead sets it back to 0. The
 * list URI runs a self-join that returns the newest row of each conversation, and the other URIs
 * go through a query builder.
 */
package com.zenmelix.shou.provider;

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

import com.zenmelix.shou.api.model.Message;

import java.util.ArrayList;
import java.util.List;

public class NotificationProvider extends ContentProvider {

    /**
     * Creates and versions notifications.db. The schema version is the outer class's DATA_VERSION,
     * so changing that constant triggers onUpgrade the next time the database is opened.
     */
    private static class NotificationDbHelper extends SQLiteOpenHelper {

        NotificationDbHelper(final Context ctx) {
            super(ctx, "notifications.db", null, DATA_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Because id is the primary key, a second row with the same id conflicts, and insert
            // and bulkInsert skip it through CONFLICT_IGNORE. The sender, recipient and cast of a
            // Message are flattened into prefixed columns, and the numeric columns default to 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS notifications"
                    + " (id TEXT PRIMARY KEY,"
                    + "conversation_id TEXT NOT NULL, "
                    + "type TEXT NOT NULL,"
                    + "text TEXT,"
                    + "coins_amount INTEGER DEFAULT 0,"
                    + "user_id TEXT,"
                    + "user_name TEXT,"
                    + "user_display_name TEXT,"
                    + "user_avatar TEXT,"
                    + "user_verify INTEGER DEFAULT 0,"
                    + "recipient_user_id TEXT,"
                    + "recipient_user_name TEXT,"
                    + "recipient_user_display_name TEXT,"
                    + "recipient_user_avatar TEXT,"
                    + "recipient_user_verify INTEGER DEFAULT 0,"
                    + "cast_title TEXT,"
                    + "cast_token TEXT,"
                    + "cast_snapshot TEXT,"
                    + "cast_user_id TEXT,"
                    + "cast_user_name TEXT,"
                    + "cast_user_display_name TEXT,"
                    + "cast_user_avatar TEXT,"
                    + "created_at INTEGER DEFAULT 0,"
                    + "status INTEGER DEFAULT 0,"
                    + "ext1 TEXT,"
                    + "ext2 TEXT);");
            db.execSQL("CREATE UNIQUE INDEX index_id ON notifications(id);");
            // The conversation_id index serves the self-join behind the list URI, and the type
            // index serves the type filter in getMessagesByType.
            db.execSQL("CREATE INDEX index_conversation_id ON notifications(conversation_id);");
            db.execSQL("CREATE INDEX index_type ON notifications(type);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Any version change drops the table, with every stored notification, and recreates an
            // empty schema; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            onCreate(db);
        }
    }

    private NotificationDbHelper dbHelper;
    private static final int DATA_VERSION = 9;

    /**
     * Inserts also notify this URI, so cursors registered on the per-conversation list refresh
     * when new rows arrive.
     */
    public static final Uri LIST_URI = Uri.parse("content://tv.shou.android.provider.notification/notifications/list");
    public static final Uri CONTENT_URI = Uri.parse("content://tv.shou.android.provider.notification/notifications");
    private static final int URI_NOTIFICATIONS = 10;
    private static final int URI_NOTIFICATIONS_ID = 11;
    private static final int URI_NOTIFICATIONS_LIST = 12;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("tv.shou.android.provider.notification", "notifications", URI_NOTIFICATIONS);
        URI_MATCHER.addURI("tv.shou.android.provider.notification", "notifications/#", URI_NOTIFICATIONS_ID);
        // The "#" wildcard matches only digits, so the literal "list" segment is never taken as a
        // row id.
        URI_MATCHER.addURI("tv.shou.android.provider.notification", "notifications/list", URI_NOTIFICATIONS_LIST);
    }


    /**
     * A single message is stored with status 1, marking it unread, so getMessagesByType can return
     * it. With a null context nothing is written.
     */
    public static void insertMessage(Context context, Message message) {
        ContentValues values = toContentValues(message, 1);
        if (context != null) {
            context.getContentResolver().insert(CONTENT_URI, values);
        }
    }

    /**
     * Bulk-inserted messages get status 0, so getMessagesByType does not return them as unread. An
     * empty list returns early without calling the resolver, and the list itself must be non-null.
     */
    public static void insertMessages(Context context, List<Message> messages) {
        if (messages.size() == 0)
            return;
        ContentValues[] values = new ContentValues[messages.size()];

        for (int i = 0; i < messages.size(); i++) {
            values[i] = toContentValues(messages.get(i), 0);
        }

        if (context != null) {
            context.getContentResolver().bulkInsert(CONTENT_URI, values);
        }
    }

    /**
     * Returns null, not an empty list, when the context is null, the cursor is null or no row
     * matches. markAsRead accepts that null and does nothing.
     */
    public static List<Message> getMessagesByType(Context context, String type) {
        List<Message> list = null;
        if (context != null) {
            // Only unread rows (status 1) of the given type are returned, with the type bound as
            // an argument. Since id is a TEXT column, "id asc" sorts ids as text.
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "status = 1 AND " + "type = ?", new String[]{type}, "id asc");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    list = new ArrayList<Message>();
                    do {
                        list.add(new Message(cursor));
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Issues one update per message, matched by its id and setting status to 0. Each update
     * notifies CONTENT_URI observers when a row changed. A null list is ignored.
     */
    public static void markAsRead(Context context, List<Message> messages) {
        if (context != null && messages != null) {
            for (Message msg : messages) {
                ContentValues values = new ContentValues();
                values.put("status", 0);
                context.getContentResolver().update(CONTENT_URI, values, "id = ?", new String[]{msg.id});
            }
        }
    }

    /**
     * Reads the unread messages of a type and then clears them. If none exist, the null result
     * makes markAsRead a no-op.
     */
    public static void markTypeAsRead(Context context, String type) {
        List<Message> messages = getMessagesByType(context, type);
        markAsRead(context, messages);
    }

    /**
     * The unread argument becomes the status column. Each nested object is written only when
     * present, and an absent one leaves its columns at their defaults. For example, a message with
     * no user stores NULL in user_id and 0 in user_verify.
     */
    private static ContentValues toContentValues(Message message, int unread) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("type", message.type);
        values.put("text", message.text);
        values.put("coins_amount", message.coins_amount);
        values.put("created_at", message.created_at);
        values.put("conversation_id", message.conversation_id);
        values.put("status", unread);

        // sender's info
        if (message.user != null) {
            values.put("user_id", message.user.id);
            values.put("user_name", message.user.username);
            values.put("user_display_name", message.user.display_name);
            values.put("user_avatar", message.user.avatar_url);
            values.put("user_verify", message.user.is_verified ? 1 : 0);
        }

        // cast's info
        if (message.cast != null) {
            values.put("cast_title", message.cast.title);
            values.put("cast_token", message.cast.token);
            values.put("cast_snapshot", message.cast.snapshot_url);
            // Whenever message.cast is non-null, message.cast.user must also be non-null, because
            // its fields are read directly.
            values.put("cast_user_id", message.cast.user.id);
            values.put("cast_user_name", message.cast.user.username);
            values.put("cast_user_display_name", message.cast.user.display_name);
            values.put("cast_user_avatar", message.cast.user.avatar_url);
        }


        if (message.recipient != null) {
            values.put("recipient_user_id", message.recipient.id);
            values.put("recipient_user_name", message.recipient.username);
            values.put("recipient_user_display_name", message.recipient.display_name);
            values.put("recipient_user_avatar", message.recipient.avatar_url);
            values.put("recipient_user_verify", message.recipient.is_verified ? 1 : 0);
        }


        return values;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new NotificationDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case URI_NOTIFICATIONS:
                qb.setTables("notifications");
                break;

            case URI_NOTIFICATIONS_ID:
                qb.setTables("notifications");
                // Limits the query to the row whose id equals the numeric path segment; the "#"
                // pattern guarantees the segment is digits.
                qb.appendWhere("id=" + uri.getPathSegments().get(1));
                break;

            // The self-join pairs each row m1 with any newer row m2 in the same conversation and
            // keeps m1 only when no such m2 exists. For example, in a conversation with rows at
            // created_at 100 and 200, the row at 100 finds the 200 row and is dropped, while the
            // 200 row finds none and is kept. Two rows that tie for the newest time are both kept.
            // The caller's projection, selection, arguments and sort order are ignored here.
            case URI_NOTIFICATIONS_LIST: {
                // latest notification of each conversation
                Cursor cursor = db.rawQuery(
                        "SELECT m1.* FROM notifications m1 LEFT JOIN notifications m2 ON " +
                                "(m1.conversation_id = m2.conversation_id AND m1.created_at < " +
                                "m2.created_at) WHERE m2.id IS NULL ORDER BY m1.created_at DESC", null);
                // Registering LIST_URI on the cursor lets the notifyChange calls in insert and
                // bulkInsert re-trigger its observers. Cursors from the query builder below get no
                // notification URI set here.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }


            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case URI_NOTIFICATIONS:
                return "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";

            case URI_NOTIFICATIONS_ID:
                return "vnd.android.cursor.item/vnd.tv.shou.android.notification";

            case URI_NOTIFICATIONS_LIST:
                return "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Only the table URI is accepted for inserts; the item and list URIs throw.
        boolean sync = URI_MATCHER.match(uri) == URI_NOTIFICATIONS;

        if (!sync) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With CONFLICT_IGNORE, a duplicate id returns -1 and leaves the existing row untouched,
        // including its status.
        long rowId = db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // Observers are notified only when a new row was written. A skipped duplicate returns
        // CONTENT_URI without any notification.
        if (rowId > 0) {
            // rowId is SQLite's internal rowid, not the TEXT id column, so this URI's number can
            // differ from the notification's id.
            Uri notificationUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(NotificationProvider.LIST_URI, null);
            return notificationUri;
        }
        return CONTENT_URI;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        boolean sync = URI_MATCHER.match(uri) == URI_NOTIFICATIONS;
        if (!sync) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int rowIds = 0;
        try {
            for (ContentValues val : values) {
                long id = db.insertWithOnConflict("notifications", null, val, SQLiteDatabase.CONFLICT_IGNORE);
                if (id >= 0) {
                    ++rowIds;
                }
            }
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            getContext().getContentResolver().notifyChange(NotificationProvider.LIST_URI, null);

            return rowIds;
        } finally {
            // The transaction commits only if setTransactionSuccessful was reached; an exception
            // inside the loop rolls back every insert of the batch.
            db.endTransaction();
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        // The list URI deletes from the whole table, using the same selection as the table URI.
        // Only the given URI is notified, not LIST_URI.
        switch (URI_MATCHER.match(uri)) {
            case URI_NOTIFICATIONS:
            case URI_NOTIFICATIONS_LIST:
                count = db.delete("notifications", selection, selectionArgs);
                break;

            case URI_NOTIFICATIONS_ID:
                String segment = uri.getPathSegments().get(1);
                // Combines the id from the path with the caller's selection, which is wrapped in
                // parentheses so that an OR inside it cannot widen the match beyond that id.
                count = db.delete("notifications", "id=" + segment
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        // Unlike delete, update does not accept the list URI; it falls to the default case and
        // throws.
        switch (URI_MATCHER.match(uri)) {
            case URI_NOTIFICATIONS:
                count = db.update("notifications", values, selection, selectionArgs);
                break;

            case URI_NOTIFICATIONS_ID:
                String noteId = uri.getPathSegments().get(1);
                count = db.update("notifications", values, "id=" + noteId
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
