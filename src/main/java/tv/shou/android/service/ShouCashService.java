package com.zenmelix.shou.service;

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
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.ShouCash;
import com.zenmelix.shou.api.model.ShouCashPayment;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;

import e.f_2;
import e.h.d_2;

import io.vec.util.StringUtil;
import io.vec.util.WeakRefHandler;
import io.vec.util.billing.BillingHelper;
import io.vec.util.billing.BillingResult;
import io.vec.util.billing.Inventory;
import io.vec.util.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class ShouCashService extends Service {

  private final class ServiceHandler extends WeakRefHandler<ShouCashService> {
    public ServiceHandler(ShouCashService ref, Looper looper) { super(ref, looper); }

    @Override
    public void handleMessage(Message msg) {
      ShouCashService ref = getRef();
      if (ref != null) ref.dispatchMessage(msg);
    }
  }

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
  private List<String> skuIds = ShouCash.initSkuIdList();
  private f_2 subscription = d_2.a();
  private IBinder binder = new ShouCashBinder();

  public class ShouCashBinder extends Binder {

  }

  @Override public void onCreate() {
    super.onCreate();

    HandlerThread thr = new HandlerThread("ShouCashService", Process.THREAD_PRIORITY_BACKGROUND);
    thr.start();
    looper = thr.getLooper();
    handler = new ServiceHandler(this, looper);

    accountApi = new AccountAPI(this);
    user = new UserAPI(this).getAccount();
    billingHelper = new BillingHelper(this, StringUtil.decode("", 137));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ==  ConnectionResult.SUCCESS &&
        intent != null) {
      String provider = intent.getStringExtra(KEY_PROVIDER_EXTRA);
      if (TextUtils.equals(provider, VALUE_CHECK)) {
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
    subscription.b();
    if (billingHelper != null) {
      billingHelper.dispose();
      billingHelper = null;
    }
    super.onDestroy();
  }

  private synchronized void dispatchMessage(Message msg) {
    switch (msg.what) {
      case MSG_CHECK: checkBillingReady(); break;
      case MSG_RESTORE: restorePurchases(); break;
    }
  }

  BillingHelper.QueryInventoryListener inventoryListener
      = new BillingHelper.QueryInventoryListener() {
    @Override public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
      if (result.isFailure()) {
        Log.d(LOG_TAG, "result error  " + result.getMessage());
      } else {
        // consume every owned purchase of a known SKU
        for (int i = 0; i < skuIds.size(); i++) {
          Purchase purchase = inventory.getPurchase(skuIds.get(i));
          if (purchase != null) billingHelper.consumeAsync(purchase, consumeListener);
        }
      }
    }
  };

  BillingHelper.ConsumeListener consumeListener
    = new BillingHelper.ConsumeListener() {
    @Override public void onConsumeFinished(Purchase purchase, BillingResult result) {
      Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
      if (billingHelper == null || user == null) return;

      if (result.isSuccess()) {
        Log.d(LOG_TAG, "Consumption successful. Provisioning.");
        ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, purchase,
            1, user.id);
        reportPurchase(purchase);
      } else {
        Log.d(LOG_TAG, "Error while consuming: " + result);
        ShouApplication.trackPurchaseError(ShouCashService.this, result);
      }
      Log.d(LOG_TAG, "End consumption flow.");
    }
  };

  BillingHelper.SetupListener setupListener = new BillingHelper.SetupListener() {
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
    billingHelper.queryInventoryAsync(true,  skuIds, inventoryListener);
  }

  private void restorePurchases() {
    if (user == null) return;

    List<ShouCashPayment> payments = ShouCashPaymentProvider.getPaymentsBySysId(this, user.id,
      1);
    List<Purchase> purchases = toPurchases(payments);
    for (Purchase purchase : purchases) {
      reportPurchase(purchase);
    }
  }

  private void reportPurchase(final Purchase purchase) {
    PurchaseWrapper wrapper = new PurchaseWrapper();
    wrapper.receipt = purchase;
    wrapper.platform = "Android";
    subscription = accountApi.payment(wrapper)
        .b(e.g.d_2.c())
        .a(e.a.d.a_2.a())
        .a(new e.c.b_2() {
          @Override
          public void call(Object o) {
            handlePayment((Payment) o);
          }

          public void handlePayment(Payment payment) {
            if (user != null) {
              ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, purchase,
                  2, user.id);
              ShouApplication.trackEvent(ShouCashService.this, "User pay", "Charge",
                  "Charge success");
            }
          }
        }, new e.c.b_2() {
          @Override
          public void call(Object o) {
            handleError((Throwable) o);
          }
          public void handleError(Throwable throwable) {
            ShouApplication.trackEvent(ShouCashService.this, "User pay", "Charge",
                "Charge  error Shou.TV server error");
            BaseAPI.handlerError(throwable, ShouCashService.this);
          }
        });
  }

  private List<Purchase> toPurchases(List<ShouCashPayment> dbPurchases) {
    List<Purchase> purchases;
    if (dbPurchases == null || dbPurchases.size() == 0) {
      purchases = new ArrayList<>();
    } else {
      purchases = new ArrayList<>();
      for (ShouCashPayment pay : dbPurchases) {
        Purchase purchase = new Purchase();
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
