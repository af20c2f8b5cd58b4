/*
 * Reports Google Play in-app purchases of ShouCash to the server. A check intent queues MSG_CHECK
 * then MSG_RESTORE on a background handler. The check sets up billing if needed, queries the known
 * SKUs and consumes each owned purchase. A successful consumption marks the stored payment with
 * state 1, then reports it through AccountAPI.payment, and a successful report marks it 2. The
 * restore step re-reports the stored payments that queryPayments returns for the user with state
 * 1.
 */
package tv.shou.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Payment;
import tv.shou.android.api.model.PurchaseWrapper;
import tv.shou.android.api.model.ShouCash;
import tv.shou.android.api.model.ShouCashPayment;
import tv.shou.android.api.model.User;
import tv.shou.android.provider.ShouCashPaymentProvider;
import tv.shou.android.ui.error.ErrorHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import tv.shou.android.util.StringUtils;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.utils.billing.BillingHelper;
import tv.shou.android.utils.billing.BillingResult;
import tv.shou.android.utils.billing.Inventory;
import tv.shou.android.utils.billing.PaymentOrder;

import java.util.ArrayList;
import java.util.List;

public class ShouCashService extends Service {

  private final class ServiceHandler extends WeakHandler<ShouCashService> {
    public ServiceHandler(ShouCashService ref, Looper looper) { super(ref, looper); }

    @Override
    public void handleMessage(Message msg) {
      ShouCashService ref = get();
      if (ref != null) ref.dispatchMessage(msg);
    }
  }

  /**
   * The only entry point: starts the service with the check extra that onStartCommand looks for.
   */
  public static void checkPayments(Context ctx) {
    Intent intent = new Intent(ctx, ShouCashService.class);
    intent.putExtra(KEY_PROVIDER_EXTRA, VALUE_CHECK);
    ctx.startService(intent);
  }

  private static final String LOG_TAG = ShouCashService.class.getName();

  private volatile Looper looper;
  private volatile ServiceHandler handler;
  private BillingHelper billingHelper;
  private AccountAPI accountApi;
  private User user;
  /**
   * The SKU ids passed to the inventory query and looped over when consuming.
   */
  private List<String> skuIds = ShouCash.initSkuIdList();
  /**
   * Starts as an empty disposable so onDestroy can dispose without a null check. Each
   * reportPurchase replaces it, so onDestroy disposes only the most recent request.
   */
  private Disposable subscription = Disposables.empty();
  private IBinder binder = new ShouCashBinder();

  public class ShouCashBinder extends Binder {

  }

  @Override public void onCreate() {
    super.onCreate();

    HandlerThread thr = new HandlerThread("ShouCashService", Process.THREAD_PRIORITY_BACKGROUND);
    thr.start();
    looper = thr.getLooper();
    handler = new ServiceHandler(this, looper);

    accountApi = new AccountAPI();
    user = new UserAPI().getAccount();
    // The helper is only created here; setup starts later in checkBillingReady.
    billingHelper = new BillingHelper(this, StringUtils.decode("", 137));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Without Play services, or with a null intent, nothing is queued.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==  ConnectionResult.SUCCESS &&
        intent != null) {
      String provider = intent.getStringExtra(KEY_PROVIDER_EXTRA);
      if (TextUtils.equals(provider, VALUE_CHECK)) {
        // Both run on the same looper in this order, but check only starts asynchronous billing
        // work, so its consumptions can finish after restore has reported.
        handler.sendEmptyMessage(MSG_CHECK);
        handler.sendEmptyMessage(MSG_RESTORE);
      }
    }
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public void onDestroy() {
    // Nulling billingHelper makes late setup and consume callbacks return without acting.
    subscription.dispose();
    if (billingHelper != null) {
      billingHelper.dispose();
      billingHelper = null;
    }
    super.onDestroy();
  }

  /**
   * Synchronized and run on the handler thread; unknown codes are ignored.
   */
  private synchronized void dispatchMessage(Message msg) {
    switch (msg.what) {
      case MSG_CHECK: checkBillingReady(); break;
      case MSG_RESTORE: restorePurchases(); break;
    }
  }

  BillingHelper.InventoryListener inventoryListener
      = new BillingHelper.InventoryListener() {
    @Override public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
      if (result.isFailure()) {
        Log.d(LOG_TAG, "result error  " + result.getMessage());
      } else {
        // consume every owned purchase of a known SKU
        for (int i = 0; i < skuIds.size(); i++) {
          PaymentOrder purchase = inventory.getPurchase(skuIds.get(i));
          try {
            // An exception for one SKU is logged and the loop goes on to the remaining SKUs.
            if (purchase != null) billingHelper.consumeAsync(purchase, consumeListener);
          } catch (BillingHelper.BillingException e) {
            Log.d(LOG_TAG, e.getMessage());
          }
        }
      }
    }
  };

  BillingHelper.ConsumeFinishedListener consumeListener
    = new BillingHelper.ConsumeFinishedListener() {
    @Override public void onConsumeFinished(PaymentOrder purchase, BillingResult result) {
      Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
      // After onDestroy, or with no signed-in user, the consumption is only logged.
      if (billingHelper == null || user == null) return;

      if (result.isSuccess()) {
        Log.d(LOG_TAG, "Consumption successful. Provisioning.");
        // Uses the same state value 1 that restorePurchases passes to queryPayments, so a purchase
        // whose server report fails here can be reported again on a later check.
        ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, purchase,
            1);
        reportPurchase(purchase);
      } else {
        Log.d(LOG_TAG, "Error while consuming: " + result);
        ShouApplication.trackPurchaseError(ShouCashService.this, result);
      }
      Log.d(LOG_TAG, "End consumption flow.");
    }
  };

  BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
    @Override public void onSetupFinished(BillingResult result) {
      if (!result.isSuccess()) {
        // Oh noes, there was a problem.
        Log.d(LOG_TAG, "Problem setting up In-app Billing: " + result);
      } else {
        // Hooray, IAB is fully set up!
        if (billingHelper != null) queryInventory();
      }
    }
  };

  private void checkBillingReady() {
    if (billingHelper.isSetupDone()) {
      queryInventory();
    } else {
      billingHelper.startSetup(setupListener);
    }
  }

  private void queryInventory() {
    try {
      billingHelper.queryInventoryAsync(true,  skuIds, null, inventoryListener);
    } catch (BillingHelper.BillingException e) {
      Log.d(LOG_TAG, e.getMessage());
    }
  }

  private void restorePurchases() {
    // Without a user id there are no stored payments to look up.
    if (user == null) return;

    List<ShouCashPayment> payments = ShouCashPaymentProvider.queryPayments(this, user.id,
      1);
    List<PaymentOrder> purchases = toPurchases(payments);
    for (PaymentOrder purchase : purchases) {
      reportPurchase(purchase);
    }
  }

  /**
   * The request runs on the io scheduler and its result is handled on the main thread. Success
   * moves the stored payment to state 2, and a failure is tracked and passed to ErrorHandler.
   */
  private void reportPurchase(final PaymentOrder purchase) {
    PurchaseWrapper wrapper = new PurchaseWrapper();
    wrapper.receipt = purchase;
    wrapper.platform = "Android";
    subscription = accountApi.payment(wrapper)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Object>() {
          @Override
          public void accept(Object o) {
            handlePayment((Payment) o);
          }

          public void handlePayment(Payment payment) {
            // The user may be absent by the time the response arrives, in which case the state is
            // left unchanged.
            if (user != null) {
              ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, purchase,
                  2);
              ShouApplication.trackEvent(ShouCashService.this, "User pay", "Charge",
                  "Charge success");
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable o) {
            handleError((Throwable) o);
          }
          public void handleError(Throwable throwable) {
            ShouApplication.trackEvent(ShouCashService.this, "User pay", "Charge",
                "Charge  error Shou.TV server error");
            ErrorHandler.handle(throwable);
          }
        });
  }

  /**
   * Null or empty input gives an empty list; otherwise each stored payment's fields are copied
   * into a new PaymentOrder.
   */
  private List<PaymentOrder> toPurchases(List<ShouCashPayment> dbPurchases) {
    List<PaymentOrder> purchases;
    if (dbPurchases == null || dbPurchases.size() == 0) {
      purchases = new ArrayList<>();
    } else {
      purchases = new ArrayList<>();
      for (ShouCashPayment pay : dbPurchases) {
        PaymentOrder purchase = new PaymentOrder();
        purchase.setOrderId(pay.orderId);
        purchase.setPackageName(pay.packageName);
        purchase.setProductId(pay.productId);
        purchase.setPurchaseTime(pay.purchaseTime);
        purchase.setPurchaseState(pay.purchaseState);
        purchase.setDeveloperPayload(pay.developerPayload);
        purchase.setPurchaseToken(pay.purchaseToken);
        purchases.add(purchase);
      }
    }
    return purchases;
  }

  /** Extra key whose value asks the service to check payments */
  private static final String KEY_PROVIDER_EXTRA = "shoucash";

  private static final String VALUE_CHECK = "check";

  private static final int MSG_CHECK = 0;

  private static final int MSG_RESTORE = 1;
}
