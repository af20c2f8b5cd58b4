/*
 * Stand-in for the in-app billing helper over Play billing, a billing service that can't be
 * had here: it answers unpaid.
 */
package tv.shou.android.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the in-app billing helper. The store's billing service can't be had here, so the
 * helper talks to no store: setup always reports billing unavailable, every store call then
 * fails with a BillingException, and nothing can be bought.
 */
public class BillingHelper {

    /** The store's response code for "billing is not available on this device". */
    private static final int BILLING_UNAVAILABLE = 3;

    private BillingResult setupResult;

    private boolean disposed;

    /**
     * The key would check the store's signatures; no store answers here, so it is not used.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** Reports at once that billing is unavailable, since there is no store to connect to. */
    public void startSetup(SetupFinishedListener listener) {
        setupResult = new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        listener.onSetupFinished(setupResult);
    }

    /** Whether setup succeeded; it never does here, since billing is unavailable. */
    public boolean isSetupDone() {
        return setupResult != null && setupResult.isSuccess();
    }

    /**
     * No purchase flow is ever started, so no activity result belongs to billing: always false,
     * and the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus, InventoryListener listener) throws BillingException {
        throw unavailable("query inventory");
    }

    public void consumeAsync(PaymentOrder purchase, ConsumeFinishedListener listener)
            throws BillingException {
        throw unavailable("consume " + purchase.getProductId());
    }

    public void launchPurchaseFlow(Activity activity, String productId, int requestCode,
            PurchaseFinishedListener listener, String developerPayload) throws BillingException {
        throw unavailable("buy " + productId);
    }

    public void dispose() {
        disposed = true;
    }

    private BillingException unavailable(String operation) {
        String reason;
        if (disposed) {
            reason = "billing helper disposed";
        } else if (setupResult == null) {
            reason = "billing setup not done";
        } else {
            reason = setupResult.toString();
        }
        return new BillingException("Can't " + operation + ": " + reason);
    }

    /** A store call that could not be made. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, PaymentOrder info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(PaymentOrder purchase, BillingResult result);
    }
}
