/*
 * Holds one stored purchase record and its local processing state. Instances come from three
 * places. The full constructor sets every field. The Cursor constructor reads a database row by
 * the column names listed in it. initConvertToShouCashPayment copies a billing PaymentOrder and
 * marks it as not yet consumed. paymentState takes one of the three SHOUCASHPAYMENT_STATE
 * constants.
 */
package tv.shou.android.api.model;

import android.database.Cursor;

import java.util.Date;

import tv.shou.android.utils.billing.PaymentOrder;
import tv.shou.android.util.Logger;

public class ShouCashPayment {

    //--- for paymentState
    public static final   int      SHOUCASHPAYMENT_STATE_UNCONSUME = 0;
    public static final   int      SHOUCASHPAYMENT_STATE_CONSUMED  = 1;
    public static final   int      SHOUCASHPAYMENT_STATE_VALIDATED = 2;

    //---
    public long   id;
    public String orderId;
    public String packageName;
    public String productId;
    public long   purchaseTime;
    public int    purchaseState;
    public String developerPayload;
    public String purchaseToken;

    public String purchaseUserId;
    public long   addDatabaseTime;
    public int    paymentState; /* {@link ShouCashPayment#SHOUCASHPAYMENT_STATE_UNCONSUME},
                                  {@link ShouCashPayment#SHOUCASHPAYMENT_STATE_CONSUMED},
                                  {@link ShouCashPayment#SHOUCASHPAYMENT_STATE_VALIDATED}
                                 */


    public ShouCashPayment(long id, String orderId, String packageName, String productId, long purchaseTime, int purchaseState,
                           String developerPayload, String purchaseToken, String purchaseUserId,
                           long addDatabaseTime, int sysPaymentState) {
        this.id                 = id;
        this.orderId            = orderId;
        this.packageName        = packageName;
        this.productId          = productId;
        this.purchaseTime       = purchaseTime;
        this.purchaseState      = purchaseState;
        this.developerPayload   = developerPayload;
        this.purchaseToken      = purchaseToken;
        this.purchaseUserId     = purchaseUserId;
        this.addDatabaseTime    = addDatabaseTime;
        // The parameter sysPaymentState is stored in paymentState, and toString prints it under
        // that label.
        this.paymentState        = sysPaymentState;
    }

    public ShouCashPayment() {
    }

    /**
     * Reads the row at the Cursor's current position, so the caller must move the cursor onto a
     * row first. getColumnIndex returns -1 for a column that is not in the result set, so all
     * eleven names here must be in the query's projection.
     */
    public ShouCashPayment(Cursor c) {
        // _id is the platform BaseColumns row id name, the same value UserColumns.ID holds.
        this.id                 = c.getLong(c.getColumnIndex("_id"));
        this.orderId            = c.getString(c.getColumnIndex("order_id"));
        this.packageName        = c.getString(c.getColumnIndex("package_name"));
        this.productId          = c.getString(c.getColumnIndex("product_id"));
        this.purchaseTime       = c.getLong(c.getColumnIndex("purchase_time"));
        this.purchaseState      = c.getInt(c.getColumnIndex("purchase_state"));
        this.developerPayload   = c.getString(c.getColumnIndex("developer_payload"));
        this.purchaseToken      = c.getString(c.getColumnIndex("purchase_token"));
        this.purchaseUserId     = c.getString(c.getColumnIndex("purchase_user_id"));
        this.addDatabaseTime    = c.getLong(c.getColumnIndex("add_database_time"));
        this.paymentState       = c.getInt(c.getColumnIndex("payment_state"));
        // the purchase token is left out of the log
        Logger.verbose("ShouCashPayment", "ShouCashPayment{id=" + id + ", orderId='" + orderId + "', productId='"
                + productId + "', sysPaymentState=" + paymentState + "}");
    }

    /**
     * Copies seven fields from the order and adds the caller's user id, while id is never set and
     * stays 0. addDatabaseTime is the current wall-clock time in epoch milliseconds. paymentState
     * starts at 0, which is the value of SHOUCASHPAYMENT_STATE_UNCONSUME.
     */
    public static ShouCashPayment initConvertToShouCashPayment(PaymentOrder order, String purchaseUserId) {
        ShouCashPayment shouCashPayment = new ShouCashPayment();
        shouCashPayment.orderId = order.getOrderId();
        shouCashPayment.packageName = order.getPackageName();
        shouCashPayment.productId = order.getProductId();
        shouCashPayment.purchaseTime = order.getPurchaseTime();
        shouCashPayment.purchaseState = order.getPurchaseState();
        shouCashPayment.developerPayload = order.getDeveloperPayload();
        shouCashPayment.purchaseToken = order.getPurchaseToken();
        shouCashPayment.purchaseUserId = purchaseUserId;
        shouCashPayment.addDatabaseTime = new Date().getTime();
        shouCashPayment.paymentState = 0;
        return shouCashPayment;
    }


    /* DEBUG. */
    @Override
    public String toString() {
        // Unlike the Cursor constructor's log line, this prints every field, including
        // purchaseToken and developerPayload. It labels purchaseUserId as shouSysId and
        // paymentState as sysPaymentState.
        return "ShouCashPayment{" +
                "id=" + id +
                ", orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", shouSysId='" + purchaseUserId + '\'' +
                ", addDatabaseTime=" + addDatabaseTime +
                ", sysPaymentState=" + paymentState +
                '}';
    }
}
