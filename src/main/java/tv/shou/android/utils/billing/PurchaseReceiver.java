package tv.shou.android.utils.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the store's broadcast that the user's purchases changed (registered for
 * "com.android.vending.billing.PURCHASES_UPDATED") and asks its listener to query them again.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    public interface PurchaseReceiverListener {
        void onRetryRequested();
    }

    private final PurchaseReceiverListener listener;

    public PurchaseReceiver(PurchaseReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onRetryRequested();
    }
}
