/*
 * Keeps message notifications in a local SQLite table and serves them through a content provider
 * keyed by URI. Static helpers turn Message objects into column values and send them through the
 * ContentResolver, which routes to bulkInsert or update here. Those methods write the rows and
 * then notify the base, following, strangers and per-conversation URIs so that observers reload.
 * Query turns the list URIs into self-joins that keep only the newest row of each conversation,
 * while the plain, single-row and per-conversation URIs go through SQLiteQueryBuilder. The nested
 * database helper owns the schema and rebuilds the table from scratch on upgrade.
 */
package tv.shou.android.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentResolver;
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

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.MessageUser;
import tv.shou.android.api.model.User;

public class NotificationProvider extends ContentProvider {

	/* The main uri for  notifications */
	public final static Uri notificationsUri = Uri
			.parse("content://tv.shou.android.provider.notification/notifications");

	

	/* sorted notifications, and only has the newest in one conversation. */
	public final static Uri listUri = Uri
			.parse("content://tv.shou.android.provider.notification/notifications/list");

	/* sorted notifications, and only has following users' or self's message .*/
	public final static Uri followingListUri = Uri
			.parse("content://tv.shou.android.provider.notification/notifications/list_following");
	/* sorted notifications, and only has NOT following users' messages. */
	public final static Uri strangersListUri = Uri
			.parse("content://tv.shou.android.provider.notification/notifications/list_strangers");
	/**
	 * Codes returned by uriMatcher, which query, getType, insert, bulkInsert, delete and update
	 * all switch on. The numbers do not follow declaration order: 14, declared further down,
	 * belongs to the per-conversation URI.
	 */
	private static final int URI_MATCH_NOTIFICATIONS = 10;

	private static final int URI_MATCH_ONE_NOTIFICATION = 11;
	private static final int URI_MATCH_NOTIFICATIONS_LIST = 12;
	private static final int URI_MATCH_NOTIFICATIONS_FOLLOWING_LIST = 13;
	private static final int URI_MATCH_NOTIFICATIONS_STRANGERS_LIST = 15;

	/**
	 * Base for per-conversation URIs: callers append "/" and a conversation id, which the *
	 * pattern below matches, so .../list_conversation_id/abc selects rows with conversation_id
	 * abc.
	 */
	public final static Uri conversationListUri = Uri
			.parse("content://tv.shou.android.provider.notification/notifications/list_conversation_id");
	private static final int URI_MATCH_SPECIFIC_CONVERSATION_LIST = 14;

	private static final UriMatcher uriMatcher;

	static {
		// With NO_MATCH, an unregistered URI yields -1, and each switch in this class sends that
		// to its default branch, which throws IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications", URI_MATCH_NOTIFICATIONS);
		// # matches only a numeric segment, so named paths such as notifications/list never reach
		// the single-row code.
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications/#", URI_MATCH_ONE_NOTIFICATION);
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications/list", URI_MATCH_NOTIFICATIONS_LIST);
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications/list_following",
				URI_MATCH_NOTIFICATIONS_FOLLOWING_LIST);
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications/list_strangers",
				URI_MATCH_NOTIFICATIONS_STRANGERS_LIST);
		// * matches any one segment, so conversation ids need not be numeric.
		uriMatcher.addURI("tv.shou.android.provider.notification",
				"notifications/list_conversation_id/*",
				URI_MATCH_SPECIFIC_CONVERSATION_LIST);
	}

	private NotificationDbHelper dbHelper;

	/**
	 * Opens notifications.db and owns its single table; the provider creates one instance in
	 * onCreate, and each operation gets its database from it.
	 */
	private static class NotificationDbHelper extends SQLiteOpenHelper {

		private static final String NOTIFICATIONS_TABLE = "notifications";

		private static final String NOTIFICATIONS_DB = "notifications.db";
		/**
		 * Raising this number runs onUpgrade on existing installs, which discards every stored
		 * notification.
		 */
		private static final int DATABASE_VERSION = 13 ;

		NotificationDbHelper(Context context) {
			super(context, NOTIFICATIONS_DB, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The message id is a TEXT primary key, so inserting a second row with the same id
			// conflicts, and the CONFLICT_IGNORE inserts below skip it. The user_*,
			// recipient_user_*, cast_* and moment_* groups flatten the nested objects written by
			// toContentValues; ext1 and ext2 are never written in this file.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ NOTIFICATIONS_TABLE
					+ " ("
					+ "id"
					+ " TEXT PRIMARY KEY,"
					+ "conversation_id"
					+ " TEXT NOT NULL, "
					+ "type"
					+ " TEXT NOT NULL,"
					+ "text"
					+ " TEXT,"
					+ "coins_amount"
					+ " INTEGER DEFAULT 0,"
					+ "user_id"
					+ " TEXT,"
					+ "user_name"
					+ " TEXT,"
					+ "user_display_name"
					+ " TEXT,"
					+ "user_avatar"
					+ " TEXT,"
					+ "user_verify"
					+ " INTEGER DEFAULT 0,"
					+ "user_is_following"
					+ " INTEGER DEFAULT 0,"
					+

					"recipient_user_id"
					+ " TEXT,"
					+ "recipient_user_name"
					+ " TEXT,"
					+ "recipient_user_display_name"
					+ " TEXT,"
					+ "recipient_user_avatar"
					+ " TEXT,"
					+ "recipient_user_verify"
					+ " INTEGER DEFAULT 0,"
					+ "recipient_user_is_following"
					+ " INTEGER DEFAULT 0,"
					+

					"cast_title"
					+ " TEXT,"
					+ "cast_token"
					+ " TEXT,"
					+ "cast_snapshot"
					+ " TEXT,"
					+ "cast_user_id"
					+ " TEXT,"
					+ "cast_user_name"
					+ " TEXT,"
					+ "cast_user_display_name"
					+ " TEXT,"
					+ "cast_user_avatar"
					+ " TEXT,"
					+

					"moment_id"
					+ " TEXT,"
					+ "moment_snapshot"
					+ " TEXT,"
					+ "moment_user_id"
					+ " TEXT,"
					+ "moment_user_name"
					+ " TEXT,"
					+ "moment_user_display_name"
					+ " TEXT,"
					+ "moment_user_avatar"
					+ " TEXT,"
					+ "created_at"
					+ " INTEGER DEFAULT 0," + "status"
					+ " INTEGER DEFAULT 0," +

					"ext1" + " TEXT," + "ext2" + " TEXT);");

			db.execSQL("CREATE UNIQUE INDEX index_" + "id" + " ON "
					+ NOTIFICATIONS_TABLE + "(" + "id" + ");");

			// conversation_id backs the self-joins in the list queries and the per-conversation
			// filter.
			db.execSQL("CREATE INDEX index_" + "conversation_id"
					+ " ON " + NOTIFICATIONS_TABLE + "("
					+ "conversation_id" + ");");
			db.execSQL("CREATE INDEX index_" + "type" + " ON "
					+ NOTIFICATIONS_TABLE + "(" + "type" + ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades do not migrate: the table and its indexes are dropped with all rows, and
			// onCreate recreates them empty.
			db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE);
			onCreate(db);
		}
	}

	/**
	 * Converts each known message into column values with status 0 and writes the whole batch in
	 * one bulkInsert, so the provider stores it in a single transaction and sends one round of
	 * notifications. Messages whose isUnknown() is true are left out. An empty list returns before
	 * any work. A null context skips the write after conversion. If every message is unknown,
	 * bulkInsert is still called, with an empty array.
	 */
	public static void insertMessages(Context context, List<Message> messages) {

		if (messages.size() == 0)
			return;

		List<ContentValues> pending = new ArrayList<ContentValues>();

		final int messagesCount = messages.size();
		for (int i = 0; i < messagesCount; ++i) {
			Message message = messages.get(i);
			if (!message.isUnknown()) {
				ContentValues contentValues = toContentValues(message,
						0);
				pending.add(contentValues);
			}
		}

		if (context != null) {
			context.getContentResolver().bulkInsert(
					notificationsUri,
					pending.toArray(new ContentValues[pending.size()]));
		}

	}
	

	/**
	 * Queues two asynchronous updates that align the stored follow flags in one conversation with
	 * this message. originalUser is whichever side is myAccount: if the sender is not myAccount,
	 * the recipient is taken to be. originalRecipient is the other party. Rows sent by
	 * originalUser get recipient_user_is_following, and rows sent by originalRecipient get
	 * user_is_following, both set to originalRecipient.is_following. Tokens 1 and 2 and the null
	 * cookie are only passed through to callbacks.
	 */
	public static void updateFollowingStatus(AsyncQueryHandler queryHandler,
			Message message, User myAccount) {
		ContentValues recipientValues = new ContentValues();

		MessageUser originalUser;
		MessageUser originalRecipient;
		if (TextUtils.equals(myAccount.id, message.user.id)) {
			originalUser = message.user;
			originalRecipient = message.recipient;
		} else {
			originalUser = message.recipient;
			originalRecipient = message.user;
		}

		// The != ? clause limits the update to rows whose flag differs. For example, once the
		// other party is followed, the value is 1 and the argument is "1", so only rows still
		// holding 0 change. A run that changes nothing returns 0, and update then sends no
		// notifications.
		recipientValues.put("recipient_user_is_following",
				originalRecipient.is_following ? 1 : 0);
		queryHandler.startUpdate(1, null, notificationsUri, recipientValues,
				"conversation_id" + " = ?" + " AND "
						+ "user_id" + " = ?" + " AND "
						+ "recipient_user_is_following" + " != ?",
				new String[] { message.conversation_id, originalUser.id,
						String.valueOf(originalRecipient.is_following ? 1 : 0) });

		ContentValues userValues = new ContentValues();
		userValues.put("user_is_following",
				originalRecipient.is_following ? 1 : 0);
		queryHandler.startUpdate(2, null, notificationsUri, userValues,
				"conversation_id" + " = ?" + " AND "
						+ "user_id" + " = ?" + " AND "
						+ "user_is_following" + " != ?",
				new String[] { message.conversation_id, originalRecipient.id,
						String.valueOf(originalRecipient.is_following ? 1 : 0) });

	}

	/**
	 * The anonymous handler overrides no callbacks, so the update results are discarded.
	 * AsyncQueryHandler is a Handler, so this must be called on a thread that has a Looper.
	 */
	public static void updateFollowingStatusAsync(ContentResolver resolver,
			Message message, User myAccount) {
		AsyncQueryHandler queryHandler = new AsyncQueryHandler(resolver) {
		};
		updateFollowingStatus(queryHandler, message, myAccount);

	}

	/**
	 * Flattens a Message into one notifications row and stores booleans as 1 or 0. Scalar fields
	 * are always put. The columns of each nested object are put only when that object is non-null;
	 * otherwise they are absent from the values and take the column default on insert, NULL or the
	 * declared 0. When cast or moment is present, its user must also be non-null.
	 */
	public static ContentValues toContentValues(Message message,
			int message_status) {
		ContentValues values = new ContentValues();
		values.put("id", message.id);
		values.put("type", message.type);
		values.put("text", message.text);
		values.put("coins_amount", message.coins_amount);
		values.put("created_at", message.created_at);
		values.put("conversation_id", message.conversation_id);
		// status comes from the caller; insertMessages always passes 0.
		values.put("status", message_status);

		if (message.user != null) {
			values.put("user_id", message.user.id);
			values.put("user_name", message.user.username);
			values.put("user_display_name",
					message.user.display_name);
			values.put("user_avatar", message.user.avatar_url);
			values.put("user_verify",
					message.user.is_verified ? 1 : 0);
			values.put("user_is_following",
					message.user.is_following ? 1 : 0);
		}

		if (message.cast != null) {
			values.put("cast_title", message.cast.title);
			values.put("cast_token", message.cast.token);
			values.put("cast_snapshot", message.cast.snapshot_url);
			values.put("cast_user_id", message.cast.user.id);
			values.put("cast_user_name", message.cast.user.username);
			values.put("cast_user_display_name",
					message.cast.user.display_name);
			values.put("cast_user_avatar", message.cast.user.avatar_url);

		}
		if (message.moment != null) {
			values.put("moment_id", message.moment.id);
			values.put("moment_snapshot", message.moment.snapshot_url);
			values.put("moment_user_id", message.moment.user.id);
			values.put("moment_user_name", message.moment.user.username);
			values.put("moment_user_display_name",
					message.moment.user.display_name);
			values.put("moment_user_avatar", message.moment.user.avatar_url);
		}
		if (message.recipient != null) {

			values.put("recipient_user_id", message.recipient.id);
			values.put("recipient_user_name", message.recipient.username);
			values.put("recipient_user_display_name",
					message.recipient.display_name);
			values.put("recipient_user_avatar",
					message.recipient.avatar_url);
			values.put("recipient_user_verify",
					message.recipient.is_verified ? 1 : 0);
			values.put("recipient_user_is_following",
					message.recipient.is_following ? 1 : 0);
		}
		return values;

	}

	/**
	 * Only constructs the helper. The database is opened or created on the first
	 * getReadableDatabase or getWritableDatabase call, and that call is what runs the helper's
	 * onCreate or onUpgrade.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new NotificationDbHelper(getContext());
		return true;
	}

	/**
	 * Handles six URIs. The three list URIs run raw self-joins and return at once, ignoring
	 * projection, selection and sortOrder. The base, single-row and per-conversation URIs break
	 * out of the switch to the query builder, which applies the caller's projection, selection,
	 * arguments and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Use SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		switch (uriMatcher.match(uri)) {

		case URI_MATCH_NOTIFICATIONS:
			queryBuilder.setTables(NotificationDbHelper.NOTIFICATIONS_TABLE);
			break;

		case URI_MATCH_ONE_NOTIFICATION:
			queryBuilder.setTables(NotificationDbHelper.NOTIFICATIONS_TABLE);
			// The numeric path segment is appended as the id condition, and the builder ANDs it
			// with any caller selection.
			queryBuilder.appendWhere("id" + "="
					+ uri.getPathSegments().get(1));
			break;

		case URI_MATCH_SPECIFIC_CONVERSATION_LIST:
			queryBuilder.setTables(NotificationDbHelper.NOTIFICATIONS_TABLE);
			queryBuilder.appendWhere("conversation_id" + " = ");
			// Segment 2 is the conversation id in notifications/list_conversation_id/<id>;
			// appendWhereEscapeString quotes it as one SQL string literal, even if it contains
			// quotes.
			queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;

		// The newest row per conversation comes from an anti-join. Each row m1 is paired with any
		// newer row m2 in the same conversation, and WHERE m2.id IS NULL keeps only rows that have
		// no newer sibling. For example, conversation A with rows at 100 and 200: the 100 row
		// finds the 200 row and drops out, while the 200 row finds none and stays. Two rows that
		// share the newest created_at both stay.
		case URI_MATCH_NOTIFICATIONS_LIST:
			// select conversation_id, max(time) from the table.

			Cursor cLatest = db.rawQuery("SELECT m1.* FROM "
					+ NotificationDbHelper.NOTIFICATIONS_TABLE + " m1 "
					+ "LEFT JOIN "
					+ NotificationDbHelper.NOTIFICATIONS_TABLE + " m2 "
					+ "ON ("
					+ "m1.conversation_id = m2.conversation_id AND "
					+ "m1.created_at < m2.created_at) "
					+ "WHERE m2.id IS NULL ORDER BY m1.created_at DESC", null);
			// Registers the cursor on listUri so that its observers are told to reload when that
			// URI is notified.
			cLatest.setNotificationUri(getContext().getContentResolver(), uri);
			return cLatest;
		// Uses the same newest-per-conversation join, narrowed to rows whose other side is
		// followed, plus rows whose sender and recipient are the same user. The three bound
		// arguments are compared with user_id, recipient_user_id and user_id, in that order. For
		// example, with args {me, me, me}, a newest row sent by X with user_is_following = 1 is
		// kept because X != me.
		case URI_MATCH_NOTIFICATIONS_FOLLOWING_LIST:
			Cursor following = db
					.rawQuery(
							"SELECT m1.* FROM "
									+ NotificationDbHelper.NOTIFICATIONS_TABLE
									+ " m1 "
									+ "LEFT JOIN "
									+ NotificationDbHelper.NOTIFICATIONS_TABLE
									+ " m2 "
									+ "ON ("
									+ "m1.conversation_id = m2.conversation_id AND "
									+ "m1.created_at < m2.created_at) "
									+ "WHERE m2.id IS NULL AND( (m1."
									+ "user_is_following"
									+ " = 1 AND m1."
									+ "user_id"
									+ " != ?) " // following
									+ "OR (m1."
									+ "recipient_user_is_following"
									+ " = 1 AND m1."
									+ "recipient_user_id"
									+ " != ?) "
									+ "OR (m1."
									+ "user_id"
									+ " = ? AND m1."
									+ "recipient_user_id"
									+ " = m1."
									+ "user_id"
									+ ")) "
									+ "ORDER BY m1.created_at DESC", selectionArgs);

			return following;
		// Mirrors the following query but tests the flags for 0 and has no self-conversation
		// clause. It binds two arguments, compared with user_id and then recipient_user_id.
		case URI_MATCH_NOTIFICATIONS_STRANGERS_LIST:
			Cursor strangers = db
					.rawQuery(
							"SELECT m1.* FROM "
									+ NotificationDbHelper.NOTIFICATIONS_TABLE
									+ " m1 "
									+ "LEFT JOIN "
									+ NotificationDbHelper.NOTIFICATIONS_TABLE
									+ " m2 "
									+ "ON ("
									+ "m1.conversation_id = m2.conversation_id AND "
									+ "m1.created_at < m2.created_at) "
									+ "WHERE m2.id IS NULL AND( (m1."
									+ "user_is_following"
									+ " = 0 AND m1."
									+ "user_id"
									+ " != ?) "
									+ "OR (m1."
									+ "recipient_user_is_following"
									+ " = 0 AND m1."
									+ "recipient_user_id"
									+ " != ?)) "
									+ "ORDER BY m1.created_at DESC",
							selectionArgs);

			return strangers;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		

		// Reached only by the builder cases. groupBy and having are null, so the caller's
		// sortOrder is the only extra clause.
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);

		return cursor;
	}

	/**
	 * Every collection URI, including the filtered lists and the per-conversation list, reports
	 * the same dir MIME type; only the single-row URI reports an item type.
	 */
	@Override
	public String getType(Uri uri) {
		String uriType;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_NOTIFICATIONS:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";
			break;
		case URI_MATCH_ONE_NOTIFICATION:
			uriType = "vnd.android.cursor.item/vnd.tv.shou.android.notification";
			break;
		case URI_MATCH_NOTIFICATIONS_LIST:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";
			break;
		case URI_MATCH_NOTIFICATIONS_FOLLOWING_LIST:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";
			break;
		case URI_MATCH_NOTIFICATIONS_STRANGERS_LIST:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";
			break;
		case URI_MATCH_SPECIFIC_CONVERSATION_LIST:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.notifications";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uriType;

	}

	/**
	 * Accepts only the base URI. When a row with the same id already exists, the ignored insert
	 * yields no positive row id, so no notifications are sent and the base URI is returned
	 * unchanged. On success, the returned URI carries the SQLite rowid, not the message id.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		Uri insertUri = notificationsUri;

		switch (uriMatcher.match(url)) {
		case URI_MATCH_NOTIFICATIONS:
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long newId = db.insertWithOnConflict(
					NotificationDbHelper.NOTIFICATIONS_TABLE, null,
					initialValues, SQLiteDatabase.CONFLICT_IGNORE);
			if (newId > 0) {
				insertUri = ContentUris.withAppendedId(notificationsUri, newId);

				getContext().getContentResolver().notifyChange(url, null);
				getContext().getContentResolver().notifyChange(
						followingListUri, null);
				getContext().getContentResolver().notifyChange(
						strangersListUri, null);
				// The conversation URI is built from the inserted values, so conversation_id abc
				// notifies .../list_conversation_id/abc.
				getContext()
						.getContentResolver()
						.notifyChange(
								Uri.parse(conversationListUri
										+ "/"
										+ initialValues
												.getAsString("conversation_id")),
								null);

			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}
		return insertUri;
	}

	/**
	 * Inserts every row inside one transaction, so the batch commits once. Rows whose id already
	 * exists are skipped by CONFLICT_IGNORE. Notifications are sent from inside the try, before
	 * endTransaction runs, and they are sent even when no row was added.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int insertCount = 0;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_NOTIFICATIONS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		
		{
			for (ContentValues cv : values) {
				long newId = db.insertWithOnConflict(
						NotificationDbHelper.NOTIFICATIONS_TABLE, null, cv,
						SQLiteDatabase.CONFLICT_IGNORE);
				if (newId >= 0) {
					++insertCount;
				}
			}
			// If any insert throws, this line is skipped, and endTransaction in the finally block
			// rolls back every row written so far in the batch.
			db.setTransactionSuccessful();
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(followingListUri,
					null);
			getContext().getContentResolver().notifyChange(strangersListUri,
					null);
			// the conversation of the first row is notified, if there is one
			if (values.length > 0) {
				getContext()
						.getContentResolver()
						.notifyChange(
								Uri.parse(conversationListUri
										+ "/"
										+ values[0]
												.getAsString("conversation_id")),
								null);
			}
		} finally {
			db.endTransaction();
		}
		return insertCount;
	}

	/**
	 * DELETE - delete notifications: all of them, or one via id.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rows;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_NOTIFICATIONS:
		// The list URI deletes from the whole table with the caller's where clause, the same as
		// the base URI; the list's join plays no part in a delete.
		case URI_MATCH_NOTIFICATIONS_LIST:
			rows = db.delete(NotificationDbHelper.NOTIFICATIONS_TABLE, where,
					selectionArgs);
			break;

		case URI_MATCH_ONE_NOTIFICATION: {
			String segment = uri.getPathSegments().get(1);
			// The path id is ANDed with the caller's where clause, which is wrapped in parentheses
			// so that an OR inside it cannot widen the match: notifications/5 with "type=?"
			// becomes id=5 AND (type=?).
			rows = db.delete(
					NotificationDbHelper.NOTIFICATIONS_TABLE,
					"id"
							+ "="
							+ segment
							+ (TextUtils.isEmpty(where) ? "" : " AND (" + where
									+ ")"), selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Only the URI used for the delete is notified here, unlike insert and update, which also
		// notify the list URIs.
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rows;
	}

	/**
	 * Works like delete for the base and single-row URIs. When rows change, it notifies the URI
	 * used, both filtered lists, and a conversation URI built from the conversation_id in values.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rows;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_NOTIFICATIONS:
			rows = db.update(NotificationDbHelper.NOTIFICATIONS_TABLE, values,
					where, whereArgs);

			break;
			

		case URI_MATCH_ONE_NOTIFICATION: {
			String segment = uri.getPathSegments().get(1);
			rows = db.update(NotificationDbHelper.NOTIFICATIONS_TABLE, values,
					"id"
							+ "="
							+ segment
							+ (TextUtils.isEmpty(where) ? "" : " AND (" + where
									+ ")"), whereArgs);

			break;
		}

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(followingListUri,
					null);
			getContext().getContentResolver().notifyChange(strangersListUri,
					null);
			getContext()
					.getContentResolver()
					.notifyChange(
							Uri.parse(conversationListUri
									+ "/"
									+ values.getAsString("conversation_id")),
							null);

		}

		return rows;
	}

}
