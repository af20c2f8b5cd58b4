/*
 * Represents a local database row for a billing purchase receipt, plus app-side tracking fields. A
 * row can be built in three ways. It can take every field directly, or read from a Cursor
 * positioned on a row. It can also be converted from a billing Purchase through
 * initConvertToShouCashPayment, which stamps the current time and starts in the unconsumed state.
 * paymentState holds one of the three state constants, but nothing in this class moves it between
 * them.
 */
package com.zenmelix.shou.api.model;

import android.database.Cursor;
import android.util.Log;

import io.vec.util.billing.Purchase;

import java.util.Date;

/**
 * class for database
 */
public class ShouCashPayment {

    // local database id
    public long id; //_id
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;

    public String shouSysId;
    /**
     * Epoch milliseconds. initConvertToShouCashPayment sets it from the clock at conversion time;
     * the Cursor constructor reads it from add_database_time.
     */
    public long addDatabaseTime;
    public int paymentState;

    /**
     * These are the values for paymentState; initConvertToShouCashPayment always starts a record
     * at SHOUCASHPAYMENT_STATE_UNCONSUME, which is 0.
     */
    public static final int SHOUCASHPAYMENT_STATE_UNCONSUME = 0;
    public static final int SHOUCASHPAYMENT_STATE_CONSUMED = 1;
    public static final int SHOUCASHPAYMENT_STATE_VALIDATED = 2;

    public ShouCashPayment() {
    }

    public ShouCashPayment(long id, String orderId, String packageName, String productId, long purchaseTime, int purchaseState, String developerPayload, String purchaseToken, String shouSysId, long addDatabaseTime, int paymentState) {
        this.id = id;
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
        this.shouSysId = shouSysId;
        this.addDatabaseTime = addDatabaseTime;
        this.paymentState = paymentState;
    }

    /**
     * Reads the row at the cursor's current position by column name. The cursor must already be
     * moved onto a row, and every named column must exist. getColumnIndex returns -1 for a missing
     * name, and reading index -1 fails.
     */
    public ShouCashPayment(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.orderId = cursor.getString(cursor.getColumnIndex("order_id"));
        this.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        this.productId = cursor.getString(cursor.getColumnIndex("product_id"));
        this.purchaseTime = cursor.getLong(cursor.getColumnIndex("purchase_time"));
        this.purchaseState = cursor.getInt(cursor.getColumnIndex("purchase_state"));
        this.developerPayload = cursor.getString(cursor.getColumnIndex("developer_payload"));
        this.purchaseToken = cursor.getString(cursor.getColumnIndex("purchase_token"));
        this.shouSysId = cursor.getString(cursor.getColumnIndex("shou_sys_id"));
        this.addDatabaseTime = cursor.getLong(cursor.getColumnIndex("add_database_time"));
        this.paymentState = cursor.getInt(cursor.getColumnIndex("payment_state"));

        // Logs every field through toString at debug level, once for each row read.
        Log.d("ShouCashPayment", this.toString());
    }

    /**
     * Copies the receipt's fields and adds the app's own tracking values. id is not set here, so
     * it stays 0 because no local database id has been assigned yet.
     */
    public static ShouCashPayment initConvertToShouCashPayment(Purchase receipt, String shouSysId) {
        ShouCashPayment shouCashPayment = new ShouCashPayment();
        shouCashPayment.orderId = receipt.getOrderId();
        shouCashPayment.packageName = receipt.getPackageName();
        shouCashPayment.productId = receipt.getProductId();
        shouCashPayment.purchaseTime = receipt.getPurchaseTime();
        shouCashPayment.purchaseState = receipt.getPurchaseState();
        shouCashPayment.developerPayload = receipt.getDeveloperPayload();
        shouCashPayment.purchaseToken = receipt.getPurchaseToken();

        shouCashPayment.shouSysId = shouSysId;
        // new Date().getTime() gives the same epoch milliseconds as System.currentTimeMillis() at
        // this moment.
        shouCashPayment.addDatabaseTime = new Date().getTime();
        shouCashPayment.paymentState = SHOUCASHPAYMENT_STATE_UNCONSUME;

        return shouCashPayment;
    }

    /**
     * Prints every field; paymentState appears under the label sysPaymentState.
     */
    public String toString() {
        return "ShouCashPayment{" +
                "id=" + id +
                ", orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", shouSysId='" + shouSysId + '\'' +
                ", addDatabaseTime=" + addDatabaseTime +
                ", sysPaymentState=" + paymentState +
                '}';
    }
}
