/*
 * Shows a dialog listing in-app cash packs and carries each purchase through billing, a local
 * payment record and server confirmation. Once billing setup succeeds, a purchase receiver is
 * registered and a full load runs: it resubmits stored state-1 payments, consumes owned unconsumed
 * purchases and fills the list from product details. Tapping a row queries that one product, then
 * consumes an existing purchase or launches the purchase flow. A finished purchase is stored,
 * consumed, marked state 1, sent to the server and marked state 2. A failed step shows a retry
 * layout that resumes from that step, and the callbacks share pendingProductId and billingHelper.
 */
package tv.shou.android.ui.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.trello.rxlifecycle2.components.support.RxAppCompatDialogFragment;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Payment;
import tv.shou.android.api.model.PurchaseWrapper;
import tv.shou.android.api.model.ShouCash;
import tv.shou.android.api.model.ShouCashPayment;
import tv.shou.android.api.model.User;
import tv.shou.android.utils.billing.BillingHelper;
import tv.shou.android.utils.billing.BillingResult;
import tv.shou.android.utils.billing.Inventory;
import tv.shou.android.utils.billing.PaymentOrder;
import tv.shou.android.utils.billing.ProductDetails;
import tv.shou.android.utils.billing.PurchaseReceiver;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.Logger;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.CodeEvent;
import tv.shou.android.provider.ShouCashPaymentProvider;
import tv.shou.android.ui.error.ErrorHandler;

public class ShouCashFragment extends RxAppCompatDialogFragment implements AdapterView.OnItemClickListener, PurchaseReceiver.PurchaseReceiverListener {

    private static String TAG = ShouCashFragment.class.getName();

    /**
     * Activity captured in onCreate. It is used for the helper, provider calls and toasts, and it
     * is the Activity that launches the purchase flow.
     */
    private Context context;
    @BindView(R.id.cash_progress)
    View mCashLoading;
    @BindView(R.id.error_container)
    View mErrorContainer;
    @BindView(R.id.number)
    TextView mNumber;
    @BindView(R.id.shoucash_bottom)
    TextView mShouCashBottom;
    @BindView(R.id.close)
    View mClose;
    @BindView(R.id.listView)
    ListView mListView;
    @BindView(R.id.retry_btn)
    TextView retryView;

    @BindView(R.id.cash_retry_layout)
    View mCashRetryLayout;
    @BindView(R.id.retry_cash_btn)
    TextView mRetryCashBtn;
    @BindView(R.id.retry_cash_text)
    TextView mRetryCashText;
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    /**
     * Nulled in onDestroy after dispose. Setup, consume and retry callbacks check for null, so
     * callbacks arriving after destruction do nothing.
     */
    private BillingHelper billingHelper;
    private AccountAPI accountAPI;
    /**
     * Account read once in onCreate. Its id tags stored payments and is passed to the purchase
     * flow.
     */
    private User user;

    /**
     * While non-null, the adapter puts a free row at position 0 and shifts every cash row down by
     * one. A tap on that row starts this intent for a result instead of a purchase.
     */
    private Intent freeItemIntent = null;
    /**
     * Products asked for on each full load; their order sets the order of rows in the list.
     */
    private List<String> skuIdList = ShouCash.initSkuIdList();


    /**
     * Product of the row last tapped. The single-product query, the purchase result check and the
     * status-0 retry all read it.
     */
    private String pendingProductId;


    private ShouCashAdapter shouCashAdapter;

    /**
     * Created and registered only after billing setup succeeds, so onDestroy unregisters it only
     * when it is non-null.
     */
    private PurchaseReceiver purchaseReceiver;

    public static ShouCashFragment newInstance() {
        ShouCashFragment f = new ShouCashFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_Cash);
        context = getActivity();
        accountAPI = new AccountAPI();
        user = new UserAPI().getAccount();
        billingHelper = new BillingHelper(context, StringUtils.decode("", 137));

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // A setup failure is only logged, so no receiver is registered and no inventory is
                // queried.
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    // The fragment may have been destroyed while setup ran, and onDestroy nulls
                    // the helper; this stops registration in that case.
                    if (billingHelper == null) return;
                    purchaseReceiver = new PurchaseReceiver(ShouCashFragment.this);
                    IntentFilter purchaseFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    getActivity().registerReceiver(purchaseReceiver, purchaseFilter);
                    queryInventory();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first; only results it does not handle reach the
        // default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (purchaseReceiver != null) {
            getActivity().unregisterReceiver(purchaseReceiver);
        }
        // Disposing and nulling the helper makes the pending listeners' null checks return early.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. requestFeature must run before the window content is set, which
        // is why it runs right after the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_shoucash, container, false);
        ButterKnife.bind(this, view);
        // The balance is read fresh from the stored account rather than from the user field. It is
        // replaced by the server's figure after each confirmed payment.
        mNumber.setText(String.valueOf(new UserAPI().getAccount().coins_amount));
        shouCashAdapter = new ShouCashAdapter(context);
        mListView.setAdapter(shouCashAdapter);
        mListView.setOnItemClickListener(this);

        // Retrying after a failed inventory query reruns the full load; it does nothing once the
        // helper has been disposed.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingHelper == null) return;
                queryInventory();
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Disables close and the help link while a purchase step runs; the success path and the shown
     * retry layouts turn them back on.
     */
    private void setControlsEnabled(boolean state) {
        mClose.setEnabled(state);
        mShouCashBottom.setEnabled(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fixes the dialog height at 390dp converted to pixels on each resume. The cast holds
        // because a window's attributes are WindowManager.LayoutParams.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.height = DisplayUtils.dpToPx(390.0F);
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    /**
     * Full load, used after setup, by the retry button and by the receiver callback. Stored
     * payments are resubmitted before the inventory result arrives. A synchronous BillingException
     * swaps the loading view for the error view.
     */
    private void queryInventory() {
        mCashLoading.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
        submitStoredPurchases();
        try {
            billingHelper.queryInventoryAsync(true, skuIdList, null, inventoryListener);
        } catch (BillingHelper.BillingException e) {
            mCashLoading.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the full load in two passes over skuIdList. First it consumes each owned purchase in
     * state 0, which then goes through consumeFinishedListener to the server. Then it builds one
     * row per product that has details.
     */
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                mCashLoading.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
                return;
            }

            final int count = skuIdList.size();
            for (int i = 0; i < count; i++) {
                PaymentOrder purchase = inventory.getPurchase(skuIdList.get(i));
                if (purchase != null && purchase.getPurchaseState() == 0) {
                    try {
                        billingHelper.consumeAsync(purchase, consumeFinishedListener);
                    } catch (BillingHelper.BillingException e) {
                        Logger.error(TAG, e.getMessage());
                    }
                }
            }

            // Products without details are left out. For example, with three ids where only the
            // second lacks details, the list shows the first and third in that order.
            List<ShouCash> shouCashes = new ArrayList<>();
            final int skuIdListSize = skuIdList.size();
            for (int i = 0; i < skuIdListSize; i++) {
                ProductDetails productDetails = inventory.getProductDetails(skuIdList.get(i));
                if (productDetails != null) {
                    Logger.verbose(TAG,productDetails.toString());
                    ShouCash shouCash = ShouCash.createShouCash(productDetails, R.drawable.ic_gold);
                    shouCashes.add(shouCash);
                }
            }

            mCashLoading.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // setItems only swaps the adapter's list reference, so notifyDataSetChanged is needed
            // to redraw the rows.
            shouCashAdapter.setItems(shouCashes);
            shouCashAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Result of the single-product query started by a row tap. An owned purchase in state 0 is
     * consumed and credited instead of being bought again. Otherwise the purchase flow starts for
     * pendingProductId under the account id.
     */
    BillingHelper.InventoryListener singleSkuInventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                mCashLoading.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
                return;
            }
            PaymentOrder purchase = inventory.getPurchase(pendingProductId);
            if (purchase != null && purchase.getPurchaseState() == 0) {
                try {
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                } catch (BillingHelper.BillingException e) {
                    Logger.error(TAG, e.getMessage());
                }
            } else {
                startPurchase(pendingProductId, user.id);
            }
        }
    };

    // Resubmits purchases that were consumed but not yet confirmed by the server
    private void submitStoredPurchases() {
        // Reads back only this account's payments stored with state 1.
        final List<ShouCashPayment> shouCashPayments = ShouCashPaymentProvider.queryPayments(context, user.id,
                1);
        // Each resent order goes through submitPurchase, whose success marks it state 2, so it is
        // not read again on the next load.
        final List<PaymentOrder> paymentOrders = convertToPurchases(shouCashPayments);
        for (PaymentOrder paymentOrder : paymentOrders) {
            submitPurchase(paymentOrder);
        }
    }

    private List<PaymentOrder> convertToPurchases(List<ShouCashPayment> shouCashPayments) {
        List<PaymentOrder> paymentOrders = new ArrayList<>();
        // Null or empty input yields an empty list, so the caller's loop does nothing.
        if (shouCashPayments == null || shouCashPayments.size() == 0) {
            return paymentOrders;
        }
        for (ShouCashPayment shouCashPayment : shouCashPayments) {
            // Copies the seven stored fields back into an order so it can be sent as a receipt,
            // like a fresh purchase.
            PaymentOrder paymentOrder = new PaymentOrder();
            paymentOrder.setOrderId(shouCashPayment.orderId);
            paymentOrder.setPackageName(shouCashPayment.packageName);
            paymentOrder.setProductId(shouCashPayment.productId);
            paymentOrder.setPurchaseTime(shouCashPayment.purchaseTime);
            paymentOrder.setPurchaseState(shouCashPayment.purchaseState);
            paymentOrder.setDeveloperPayload(shouCashPayment.developerPayload);
            paymentOrder.setPurchaseToken(shouCashPayment.purchaseToken);

            paymentOrders.add(paymentOrder);
        }
        return paymentOrders;
    }

    /**
     * Receives the result of launchPurchaseFlow. Past the first check, the loading view is shown
     * and the dialog can no longer be cancelled by back or by touching outside.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, PaymentOrder info) {
            // A response of -1005 returns before any of that, leaving the dialog as it was.
            if (result.getResponse() == -1005) {
                return;
            }
            mCashLoading.setVisibility(View.VISIBLE);
            setDialogCancelable(false);
            if (result.isFailure()) {
                // Failure maps to status 0, whose retry launches the purchase flow again.
                showRetryLayoutForError(0, info);
                return;
            }

            // Results for any product other than the one last tapped are neither recorded nor
            // consumed.
            if (info.getProductId().equals(pendingProductId)) {
                // The payment is stored before consuming, so the record exists when the consume
                // callback changes its state.
                ShouCashPayment shouCashPayment = ShouCashPayment.initConvertToShouCashPayment(info, user.id);
                ShouCashPaymentProvider.insertPayment(context, shouCashPayment);
                try {
                    billingHelper.consumeAsync(info, consumeFinishedListener);
                } catch (BillingHelper.BillingException e) {
                    mCashLoading.setVisibility(View.GONE);
                    setControlsEnabled(true);
                    Logger.error(TAG, e.getMessage());
                }
            }
        }
    };

    /**
     * Shared by every consume call: startup, single-product, after-purchase and retry. Success
     * marks the stored payment state 1 before sending it to the server, so a server failure leaves
     * it for submitStoredPurchases to resend on the next load. A consume failure maps to status 1.
     */
    BillingHelper.ConsumeFinishedListener consumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(PaymentOrder purchase, BillingResult result) {
            if (billingHelper == null) return;

            if (result.isSuccess()) {
                ShouCashPaymentProvider.updatePaymentState(context, purchase, 1);
                submitPurchase(purchase);
            } else {
                showRetryLayoutForError(1, purchase);
            }
        }
    };

    private void showRetryLayoutForError(final int failStatus, final PaymentOrder purchase) {
        showRetryLayout(failStatus, purchase, null);
    }

    /**
     * For status 0, 1 or 2 the retry button's listener is replaced, so it resumes from the most
     * recent failed step.
     */
    private void showRetryLayout(final int status, final PaymentOrder purchase, Throwable throwable) {
        String message = "unknown";
        // A network error only sets the logged message: the retry layout is not shown and the
        // controls stay as they were.
        if (throwable != null && throwable instanceof ShouAPI.NoNetworkException) {
            message = "network_connection_failed";
        } else {
            mCashRetryLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            setControlsEnabled(true);

            //google pay 购买时失败
            if (status == 0) {
                mRetryCashText.setText(R.string.toast_msg_buy_shou_cash_status_google_play_error);
                mRetryCashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCashRetryLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCashLoading.setVisibility(View.GONE);
                        // Retrying status 0 reuses pendingProductId, so it buys the product last
                        // tapped.
                        startPurchase(pendingProductId, user.id);
                    }
                });
            } else if (status == 1) {  //支付完成但consume 确认失败
                mRetryCashText.setText(R.string.toast_msg_buy_shou_cash_status_retry_consumed_error);
                mRetryCashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCashRetryLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        setControlsEnabled(false);
                        try {
                            // Retries the consume with the same order; the result comes back
                            // through consumeFinishedListener again.
                            billingHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (BillingHelper.BillingException e) {
                            mCashLoading.setVisibility(View.GONE);
                            setControlsEnabled(true);
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                });
            } else if (status == 2) { //consume 确认成功但向服务器确认失败
                mRetryCashText.setText(R.string.toast_msg_buy_shou_cash_status_retry_server_error);
                mRetryCashBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCashRetryLayout.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        setControlsEnabled(false);
                        // Resends the same receipt; another server error reopens this layout with
                        // status 2.
                        submitPurchase(purchase);
                    }
                });
            }
            // The logged message is the retry text shown, or unknown if that text is empty.
            message = mRetryCashText.getText().toString();
            if (TextUtils.isEmpty(message)) {
                message = "unknown";
            }
        }


        // Logged on every failure path, network errors included, with the status as the code.
        ShouApplication.logEventWithParams(getContext(), "in_app_purchase",
                new String[]{"status", "failed", "code"},
                new String[]{"failed", message, String.valueOf(status)});
    }

    /**
     * Sends one order to the server as an Android receipt. The subscription is bound to the
     * fragment lifecycle through RxLifecycle, so results are not delivered after that lifecycle
     * ends.
     */
    private void submitPurchase(final PaymentOrder purchase) {
        PurchaseWrapper purchaseWrapper = new PurchaseWrapper();
        purchaseWrapper.receipt = purchase;
        purchaseWrapper.platform = "Android";
        accountAPI.payment(purchaseWrapper)
                .compose(bindToLifecycle())
                .subscribe(new Consumer<Payment>() {
                    @Override
                    public void accept(Payment payment) {
                        handlePayment(payment);
                    }

                    public void handlePayment(Payment payment) {
                        mCashLoading.setVisibility(View.GONE);
                        setControlsEnabled(true);
                        Log.e(TAG, payment.toString());
                        // State 2 marks the payment confirmed and takes it out of the state-1 set
                        // that submitStoredPurchases resends.
                        ShouCashPaymentProvider.updatePaymentState(context, purchase,
                                2);
                        mNumber.setText(String.valueOf(payment.account.coins_amount));
                        // Formatted with the coins bought and the new balance; for example, buying
                        // 100 while holding 250 gives 100 and 350.
                        String successMessage = String.format(getString(R.string.fragment_shou_cash_success_msg), payment.coins_amount, payment.account.coins_amount);

                        UserAPI userAPI = new UserAPI();
                        userAPI.saveCoinsAmount(payment.account);

                        // Posts the new balance on the event bus for any subscribers.
                        BusHolder.getBus().post(new CodeEvent(payment.account.coins_amount));

                        Toasty.info(context, successMessage).show();

                        ShouApplication.logEventWithParams(getContext(), "in_app_purchase",
                                new String[]{"status", "success"},
                                new String[]{"success", purchase.getProductId()});

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleError(throwable);
                    }

                    public void handleError(Throwable e) {
                        ErrorHandler.handle(e);
                        // Passes status 2 and the throwable. A network error is only logged, and
                        // any other error shows the resend layout.
                        showRetryLayout(2, purchase, e);
                    }
                });
    }

    /**
     * Sets both touch-outside and back-button cancelling. getDialog can be null when the fragment
     * has no dialog.
     */
    private void setDialogCancelable(boolean isCancelable) {
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(isCancelable);
        }
        setCancelable(isCancelable);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a free row present, position 0 opens its intent for a result and locks the dialog.
        // onActivityResult hands that result to the billing helper first.
        if (freeItemIntent != null && position == 0) {
            setDialogCancelable(false);
            startActivityForResult(freeItemIntent, 5678);

        } else {
            ShouCash shouCash = (ShouCash) shouCashAdapter.getItem(position);
            // Rows with an empty product id are ignored.
            if (!TextUtils.isEmpty(shouCash.productId)) {
                // Queries just the tapped product so that an owned, unconsumed purchase is found
                // before buying again; the answer arrives in singleSkuInventoryListener.
                pendingProductId = shouCash.productId;
                try {
                    //start async query inventory
                    billingHelper.queryInventoryAsync(true, Collections.singletonList(shouCash.productId), null, singleSkuInventoryListener);
                } catch (BillingHelper.BillingException e) {
                    // A synchronous failure only hides both the loading and error views and logs
                    // it.
                    mCashLoading.setVisibility(View.GONE);
                    mErrorContainer.setVisibility(View.GONE);
                    Logger.error(TAG, e.getMessage());
                }

            }
        }
    }

    @OnClick(R.id.shoucash_bottom)
    public void help() {
        SystemUtils.openUriDirect(getActivity(), getString(R.string.help_link));
    }

    /**
     * Does nothing without a context or helper. Controls are disabled first, and the result
     * arrives in purchaseFinishedListener. A synchronous failure re-enables the controls.
     */
    public void startPurchase(String productId, String accountId) {
        if (context == null) return;
        if (billingHelper == null) return;
        try {
            setControlsEnabled(false);
            billingHelper.launchPurchaseFlow((Activity) context, productId, 10001,
                    purchaseFinishedListener, accountId);

        } catch (BillingHelper.BillingException e) {
            mCashLoading.setVisibility(View.GONE);
            setControlsEnabled(true);
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Lists the cash products, with a free row in front while freeItemIntent is set.
     */
    class ShouCashAdapter extends BaseAdapter {

        private List<ShouCash> shouCashItems;
        private Context context;

        public ShouCashAdapter(Context context) {
            this.shouCashItems = new ArrayList<>();
            this.context = context;
        }

        public void setItems(List<ShouCash> shouCashItems) {
            this.shouCashItems = shouCashItems;
        }

        @Override
        public int getCount() {
            // Four products plus a free row give five rows.
            return shouCashItems.size() + (freeItemIntent == null ? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the free row and has no item. Later positions shift down, so position
            // 3 reads item 2.
            if (freeItemIntent != null) {
                if (position == 0) {
                    return null;
                } else {
                    position--;
                }
            }
            return shouCashItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Free and cash rows share one layout and are told apart by the tag: cash rows carry a
            // ListHolder and the free row carries none. A recycled view with a tag is re-inflated
            // for the free row, and one without a tag for a cash row.
            if (freeItemIntent != null && position == 0) {
                if (convertView == null || convertView.getTag() != null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.shoucash_dialog_list_item, parent, false);

                    // The free row hides the count, shows the shoucash_item_ad view and fills the
                    // icon and the free label once, at inflation.
                    convertView.findViewById(R.id.shoucash_item_count).setVisibility(View.GONE);
                    convertView.findViewById(R.id.shoucash_item_ad).setVisibility(View.VISIBLE);
                    ((ImageView) convertView.findViewById(R.id.shoucash_item_img)).setImageResource(R.drawable.ic_gold);
                    ((TextView) convertView.findViewById(R.id.shoucash_item_money)).setText(R.string.text_free);

                }
            } else {
                ListHolder listHolder;
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.shoucash_dialog_list_item, parent, false);
                    listHolder = new ListHolder(convertView);
                    convertView.setTag(listHolder);
                } else {
                    listHolder = (ListHolder) convertView.getTag();
                }
                ShouCash shouCash = (ShouCash) getItem(position);

                // The price text comes straight from the product. The count line is set only when
                // a description exists, by formatting StringUtils.firstMatch of it into the count
                // string.
                listHolder.shouCashMoney.setText(shouCash.price);
                String shouCashValue = shouCash.description;
                if (!TextUtils.isEmpty(shouCashValue)) {
                    listHolder.shouCashCount.setText(
                            getString(R.string.fragment_shoucash_msg_count,
                                    StringUtils.firstMatch(shouCashValue)));
                }

                listHolder.shouCashImageView.setImageResource(shouCash.imageResId);

            }
            return convertView;
        }

    }

    /**
     * PurchaseReceiver callback that reruns the full load, the same path as the retry button.
     */
    @Override
    public void onRetryRequested() {
        queryInventory();
    }

    /**
     * Filled by ButterKnife in the constructor through the generated binding; each cash row keeps
     * one as its tag.
     */
    public class ListHolder {

        @BindView(R.id.shoucash_item_count)
        TextView shouCashCount;
        @BindView(R.id.shoucash_item_img)
        ImageView shouCashImageView;
        @BindView(R.id.shoucash_item_money)
        TextView shouCashMoney;

        public ListHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
