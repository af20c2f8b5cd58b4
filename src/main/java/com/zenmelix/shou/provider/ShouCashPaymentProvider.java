/*
 * Records in-app purchases in a local SQLite table behind a content provider and tracks each one
 * by order id and a payment_state number. insertPayment flattens a ShouCashPayment into a row, and
 * getPaymentsBySysId reads the rows for a sys id and state, newest purchase first.
 * updatePaymentState sets the state on every row with a given order id; when the new state is 1
 * and no state-0 row exists for that order, it first re-inserts the purchase. All helpers go
 * through the ContentResolver to this provider, which handles the table URI and the numeric _id
 * item URI.
 */
package com.zenmelix.shou.provider;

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
import android.util.Log;

import com.zenmelix.shou.api.model.ShouCashPayment;

import io.vec.util.billing.Purchase;

import java.util.ArrayList;

public class ShouCashPaymentProvider extends ContentProvider {

    private static final String TAG = ShouCashPaymentProvider.class.getName();

    private static class ShouCashPaymentDbHelper extends SQLiteOpenHelper {

        ShouCashPaymentDbHelper(final Context ctx) {
            super(ctx, "shoucashpayments.db", null, DATA_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so it is assigned on insert and is
            // the number in item URIs. order_id has no unique constraint, so several rows may
            // share an order id.
            db.execSQL("CREATE TABLE IF NOT EXISTS shoucashpayments"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "order_id TEXT,"
                    + "package_name TEXT,"
                    + "product_id TEXT,"
                    + "purchase_time INTEGER,"
                    + "purchase_state INTEGER,"
                    + "developer_payload TEXT,"
                    + "purchase_token TEXT,"
                    + "shou_sys_id TEXT,"
                    + "add_database_time INTEGER,"
                    + "payment_state INTEGER);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // A version change drops every stored payment record and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS shoucashpayments");
            onCreate(db);
        }
    }

    private ShouCashPaymentDbHelper dbHelper;
    private static final int DATA_VERSION = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://tv.shou.android.provider.shoucashpayment/shoucashpayments");
    private static final int URI_SHOUCASHPAYMENTS = 10;
    private static final int URI_SHOUCASHPAYMENTS_ID = 11;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("tv.shou.android.provider.shoucashpayment", "shoucashpayments", URI_SHOUCASHPAYMENTS);
        // "#" matches only digit segments, so an item URI always carries a numeric _id.
        URI_MATCHER.addURI("tv.shou.android.provider.shoucashpayment", "shoucashpayments/#", URI_SHOUCASHPAYMENTS_ID);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ShouCashPaymentDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            case URI_SHOUCASHPAYMENTS:
                qb.setTables("shoucashpayments");
                break;

            case URI_SHOUCASHPAYMENTS_ID:
                qb.setTables("shoucashpayments");
                // Restricts the query to the row whose _id equals the numeric path segment, on top
                // of any caller selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case URI_SHOUCASHPAYMENTS:
                return "vnd.android.cursor.dir/vnd.tv.shou.android.shoucashpayments";

            case URI_SHOUCASHPAYMENTS_ID:
                return "vnd.android.cursor.item/vnd.tv.shou.android.shoucashpayment";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        boolean sync = URI_MATCHER.match(uri) == URI_SHOUCASHPAYMENTS;

        if (!sync) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No _id is supplied, so SQLite assigns the next rowid. A return of -1 means the row was
        // not written.
        long rowId = db.insertWithOnConflict("shoucashpayments", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // On success, observers are notified on the new item URI, not on CONTENT_URI itself.
        if (rowId > 0) {
            Uri notificationUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(notificationUri, null);
            return notificationUri;
        }

        // Unlike the notification provider, a failed insert throws here, and insertPayment does
        // not catch it, so the exception reaches its caller.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case URI_SHOUCASHPAYMENTS:
                count = db.delete("shoucashpayments", selection, selectionArgs);
                break;

            case URI_SHOUCASHPAYMENTS_ID:
                String segment = uri.getPathSegments().get(1);
                // The caller's selection is parenthesised so that it can only narrow the match to
                // this _id, never widen it.
                count = db.delete("shoucashpayments", "_id=" + segment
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
        switch (URI_MATCHER.match(uri)) {
            case URI_SHOUCASHPAYMENTS:
                count = db.update("shoucashpayments", values, selection, selectionArgs);
                break;

            case URI_SHOUCASHPAYMENTS_ID:
                String noteId = uri.getPathSegments().get(1);
                // Same composition as delete: the _id from the path, ANDed with the optional
                // parenthesised caller selection.
                count = db.update("shoucashpayments", values, "_id=" + noteId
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

    /**
     * Copies all ten payment fields and leaves _id to SQLite. A null context skips both the insert
     * and the log line.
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
        values.put("shou_sys_id", payment.shouSysId);
        values.put("add_database_time", payment.addDatabaseTime);
        values.put("payment_state", payment.paymentState);

        if (context != null) {
            context.getContentResolver().insert(CONTENT_URI, values);
            Log.d(TAG, "values==" + values);
        }
    }

    /**
     * Always returns a list, empty when the context is null or nothing matches. paymentState is an
     * int, so its concatenation adds only digits and an optional minus sign. For sysID "abc" and
     * state 0, the query selects rows with shou_sys_id 'abc' and payment_state 0, ordered by
     * purchase_time descending. String.valueOf turns a null sysID into the text "null".
     */
    public static ArrayList<ShouCashPayment> getPaymentsBySysId(Context context, String sysID, int paymentState) {
        ArrayList<ShouCashPayment> list = new ArrayList<ShouCashPayment>();
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "shou_sys_id = ? AND " +
                    "payment_state = " + paymentState, new String[]{String.valueOf(sysID)}, "purchase_time desc");

            if (cursor != null) {
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                while (cursor.moveToNext()) {
                    list.add(new ShouCashPayment(cursor));
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the number of rows changed by the final update, or 0 when the context is null. The
     * update matches every row with the order id, whatever its current state.
     */
    public static int updatePaymentState(Context context, Purchase purchase, int paymentState, String sysId) {
        int result = 0;

        // for state 1, re-create the row first if it is missing from the database
        if (paymentState == 1 && context != null) {
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null, "order_id = ?" +
                    "   AND payment_state = 0", new String[]{String.valueOf(purchase.getOrderId())}, "purchase_time desc");

            if (cursor != null) {
                // A count of 0 means there is no row for this order still in state 0, whether the
                // order is absent or stored only with other states.
                boolean missing = cursor.getCount() == 0;
                cursor.close();
                if (missing) {
                    Log.d(TAG, "this item is not exists ,create it!  db has deleted");
                    // The insert runs before the update below, so a re-created row that carries
                    // this order id is also set to paymentState.
                    insertPayment(context, ShouCashPayment.initConvertToShouCashPayment(purchase, sysId));
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("payment_state", paymentState);

        if (context != null) {
            result = context.getContentResolver().update(CONTENT_URI, values, "order_id = ?",
                    new String[]{String.valueOf(purchase.getOrderId())});
        }

        return result;
    }
}
