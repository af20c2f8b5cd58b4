/*
 * Stores purchase payment records in a local SQLite table behind a content provider with a
 * collection URI and a single-row URI addressed by _id. Static helpers go through the
 * ContentResolver. insertPayment writes one record, queryPayments reads one user's records in a
 * given payment_state with the newest purchase first, and updatePaymentState sets payment_state on
 * every row matching an order id. After each change that affects rows, the provider methods notify
 * the affected URI so that registered observers are told.
 */
package tv.shou.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import tv.shou.android.api.model.ShouCashPayment;
import tv.shou.android.utils.billing.PaymentOrder;

public class ShouCashPaymentProvider extends ContentProvider {

	/* ==================== External Parts ===================== */
	private static final String className = ShouCashPaymentProvider.class
			.getName();
	public final static Uri shoucashpaymentsUri = Uri
			.parse("content://tv.shou.android.provider.shoucashpayment/shoucashpayments");

	/**
	 * Codes returned by uriMatcher; every switch below throws IllegalArgumentException for any
	 * other value.
	 */
	private static final int URI_MATCH_SHOUCASHPAYMENTS = 10;
	private static final int URI_MATCH_ONE_SHOUCASHPAYMENT = 11;
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("tv.shou.android.provider.shoucashpayment",
				"shoucashpayments", URI_MATCH_SHOUCASHPAYMENTS);
		// # matches only a numeric segment, which is used as the _id.
		uriMatcher.addURI("tv.shou.android.provider.shoucashpayment",
				"shoucashpayments/#", URI_MATCH_ONE_SHOUCASHPAYMENT);
	}

	/* ==================== Private Parts ===================== */
	private ShouCashPaymentDbHelper dbHelper;

	/**
	 * Opens shoucashpayments.db and owns its one table; onCreate creates a single instance shared
	 * by every provider method.
	 */
	private static class ShouCashPaymentDbHelper extends SQLiteOpenHelper {
		private final static String SHOUCASHPAYMENTS_TABLE = "shoucashpayments";
		private final static String SHOUCASHPAYMENTS_DB = "shoucashpayments.db";
		private final static int DATABASE_VERSION = 1;

		ShouCashPaymentDbHelper(Context context) {
			super(context, SHOUCASHPAYMENTS_DB, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY aliases the SQLite rowid, so the id that insert returns is
			// the _id the single-row URI addresses. No other column is unique, so storing the same
			// order twice gives two rows.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ SHOUCASHPAYMENTS_TABLE
					+ " ("
					+ "_id"
					+ " INTEGER PRIMARY KEY,"

					+ "order_id"
					+ " TEXT,"
					+ "package_name"
					+ " TEXT,"
					+ "product_id"
					+ " TEXT,"
					+ "purchase_time"
					+ " INTEGER,"
					+ "purchase_state"
					+ " INTEGER,"
					+ "developer_payload"
					+ " TEXT,"
					+ "purchase_token"
					+ " TEXT,"
					+ "purchase_user_id"
					+ " TEXT,"

					+ "add_database_time"
					+ " INTEGER,"
					+ "payment_state" + " INTEGER" + ");");

			// Indexes purchase_user_id, the column queryPayments filters on.
			db.execSQL("CREATE INDEX index_ ON " + SHOUCASHPAYMENTS_TABLE + "("
					+ "purchase_user_id" + ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades drop every stored payment record and recreate an empty table.
			db.execSQL("DROP TABLE IF EXISTS " + SHOUCASHPAYMENTS_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new ShouCashPaymentDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case URI_MATCH_SHOUCASHPAYMENTS:
			queryBuilder
					.setTables(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE);
			break;
		case URI_MATCH_ONE_SHOUCASHPAYMENT:
			queryBuilder
					.setTables(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE);
			// The numeric path segment becomes the _id condition, ANDed by the builder with any
			// caller selection.
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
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
	public String getType(Uri uri) {
		String uriType;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_SHOUCASHPAYMENTS:
			uriType = "vnd.android.cursor.dir/vnd.tv.shou.android.shoucashpayments";
			break;
		case URI_MATCH_ONE_SHOUCASHPAYMENT:
			uriType = "vnd.android.cursor.item/vnd.tv.shou.android.shoucashpayment";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uriType;
	}

	/**
	 * Accepts only the collection URI, and throws SQLException rather than returning when no
	 * positive row id comes back. insertPayment never supplies _id, so each insert gets a fresh
	 * rowid. The change is announced on the new row's URI, such as .../shoucashpayments/7.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		Uri insertUri;
		switch (uriMatcher.match(url)) {
		case URI_MATCH_SHOUCASHPAYMENTS:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + url);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long newId = db.insertWithOnConflict(
				ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE, null,
				initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		if (newId <= 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		insertUri = ContentUris.withAppendedId(shoucashpaymentsUri, newId);
		getContext().getContentResolver().notifyChange(insertUri, null);
		return insertUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rows;
		switch (uriMatcher.match(uri)) {
		case URI_MATCH_SHOUCASHPAYMENTS:
			rows = db.delete(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE,
					where, selectionArgs);
			break;

		case URI_MATCH_ONE_SHOUCASHPAYMENT: {
			String segment = uri.getPathSegments().get(1);

			// The _id from the path is ANDed with the caller's where clause, which is wrapped in
			// parentheses so that an OR inside it cannot widen the match.
			rows = db
					.delete(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE,
							"_id"
									+ "="
									+ segment
									+ (TextUtils.isEmpty(where) ? "" : " AND ("
											+ where + ")"), selectionArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rows;

		switch (uriMatcher.match(uri)) {
		case URI_MATCH_SHOUCASHPAYMENTS: {

			rows = db.update(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE,
					values, where, whereArgs);
			break;
		}

		case URI_MATCH_ONE_SHOUCASHPAYMENT: {

			String segment = uri.getPathSegments().get(1);
			// Follows the same pattern as delete: _id=segment, plus AND (where) when a where
			// clause is given, with whereArgs bound to the caller's placeholders.
			rows = db
					.update(ShouCashPaymentDbHelper.SHOUCASHPAYMENTS_TABLE,
							values,
							"_id"
									+ "="
									+ segment
									+ (TextUtils.isEmpty(where) ? "" : " AND ("
											+ where + ")"), whereArgs);

			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (rows > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return rows;
	}

	/**
	 * Maps each payment field onto one column and inserts the row through the resolver; a null
	 * context means nothing is written. Any SQLException from insert propagates to the caller.
	 */
	public static void insertPayment(Context context, ShouCashPayment payment) {
		ContentValues values = new ContentValues();

		values.put("order_id", payment.orderId);
		values.put("package_name", payment.packageName);
		values.put("product_id", payment.productId);
		values.put("purchase_time", payment.purchaseTime);
		values.put("purchase_state", payment.purchaseState);
		values.put("developer_payload", payment.developerPayload);
		values.put("purchase_token", payment.purchaseToken);
		values.put("purchase_user_id", payment.purchaseUserId);
		values.put("add_database_time", payment.addDatabaseTime);
		values.put("payment_state", payment.paymentState);

		if (context != null) {
			context.getContentResolver().insert(shoucashpaymentsUri, values);
		}
	}

	/**
	 * userId is bound as an argument, while state is concatenated as an integer literal, so state
	 * 2 gives purchase_user_id = ? AND payment_state = 2. Rows come back with the newest
	 * purchase_time first, each is mapped by the ShouCashPayment cursor constructor, and the
	 * cursor is closed once read. A null context or cursor gives an empty list.
	 */
	public static ArrayList<ShouCashPayment> queryPayments(Context context,
			String userId, int state) {
		ArrayList<ShouCashPayment> payments = new ArrayList<ShouCashPayment>();
		if (context != null) {
			Cursor cursor = context.getContentResolver().query(
					shoucashpaymentsUri,
					null,
					"purchase_user_id" + " = ?"
							+ " AND " + "payment_state"
							+ " = " + state,
					new String[] { String.valueOf(userId) },
					"purchase_time" + " desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					payments.add(new ShouCashPayment(cursor));
				}
				cursor.close();
			}
		}
		return payments;
	}    

	/**
	 * Sets payment_state on every row whose order_id equals the purchase's order id, so duplicate
	 * rows for one order all change. Returns the number of changed rows, or 0 when context is
	 * null.
	 */
	public static int updatePaymentState(Context context,
			PaymentOrder purchase, final int state) {

		ContentValues values = new ContentValues();
		values.put("payment_state", state);
		int rows = 0;
		if (context != null) {
			rows = context.getContentResolver().update(
					shoucashpaymentsUri,
					values,
					"order_id" + " = ?",

					new String[] { String.valueOf(purchase.getOrderId()) });
		}
		return rows;
	}
}
