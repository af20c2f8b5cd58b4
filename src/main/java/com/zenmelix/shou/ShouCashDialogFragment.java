/*
 * Shows a dialog that lists in-app currency packs from the billing service, lets the user buy one,
 * and reports the purchase to the account server. onCreate starts billing setup; on success
 * queryPurchases asks for details of the ids in skuIdList, and inventoryListener parses them into
 * ShouCash items for CashAdapter. A row click launches the purchase flow; purchaseListener stores
 * a local payment record and starts consumption, consumeListener sets the record to state 1 and
 * calls verifyPurchase, and a server success sets state 2 and updates the balance in mNumber.
 * onDestroyView releases the billing helper and the Rx subscription.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.ShouCash;
import com.zenmelix.shou.api.model.ShouCashPayment;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;

import io.vec.util.DeviceUtil;
import io.vec.util.Logger;
import io.vec.util.StringUtil;
import io.vec.util.ToastUtil;
import io.vec.util.billing.IabHelper;
import io.vec.util.billing.IabResult;
import io.vec.util.billing.Inventory;
import io.vec.util.billing.Purchase;
import io.vec.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import tv.shou.android.R;

public class ShouCashDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private final static String TAG = ShouCashDialogFragment.class.getName();
    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private static int[] moneyIcons = {R.drawable.ic_money_1,R.drawable.ic_money_2,R.drawable.ic_money_3,R.drawable.ic_money_4,R.drawable.ic_money_5,R.drawable.ic_money_6,R.drawable.ic_money_7,R.drawable.ic_money_8};

    /**
     * Filled by ButterKnife.bind in onCreateView, so these view fields are null until the
     * fragment's view exists.
     */
    @Bind(R.id.listView)
    ListView mListView;
    @Bind(R.id.cash_progress)
    View mCashLoading;
    @Bind(R.id.error_container)
    View mErrorContainer;
    @Bind(R.id.retry_btn)
    TextView retryView;
    @Bind(R.id.close)
    View mClose;

    @Bind(R.id.number)
    TextView mNumber;

    // ------------------------------------------------------------------------
    // API Objects
    // ------------------------------------------------------------------------

    private Context context;
    /**
     * Used only by verifyPurchase to send the receipt to the server.
     */
    private AccountAPI accountAPI;

    /**
     * Account read once in onCreate; its id goes to the purchase flow and is stored with each
     * local payment record.
     */
    private User user;

    // ------------------------------------------------------------------------
    // Billing and state
    // ------------------------------------------------------------------------
    /** in-app billing helper */
    private IabHelper billingHelper;

    /**
     * Created in onCreateView; inventoryListener later swaps in the real product list.
     */
    private CashAdapter cashAdapter;


    /**
     * Set on row click; purchaseListener records and consumes a purchase only when its sku equals
     * this value.
     */
    private String selectedProductId;

    /**
     * Product ids that are queried from billing and also set the number of placeholder rows; the
     * product list keeps this order.
     */
    private List<String> skuIdList = ShouCash.initSkuIdList();

    /**
     * Starts empty so onDestroyView can unsubscribe even when no verification has run;
     * verifyPurchase replaces it.
     */
    private Subscription subscription = Subscriptions.empty();

    public static ShouCashDialogFragment newInstance() {
        return new ShouCashDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless dialog with the cash theme; the style has to be set before the dialog is
        // created, hence onCreate.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Shou_Cash);
        context = getActivity();
        accountAPI = new AccountAPI(context);
        user = new UserAPI(context).getAccount();
        // The helper is set up asynchronously; the inventory is first queried only from this setup
        // callback, or later from the retry button.
        billingHelper = new IabHelper(context, StringUtil.decode("", 137));
        // Start setup. The specified listener is called once setup completes.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // On failure only a log line is written and no inventory query runs.
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    // queryPurchases changes bound views, so it relies on onCreateView having run
                    // before setup completes.
                    queryPurchases();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The helper returns true when it recognises and handles the result of its own purchase
        // request (code 10001 from launchPurchaseFlow); only other results reach the superclass.
        Log.d(TAG, "onActivityResult");
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "cleared the launch flow");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets content, so it is done
        // right after creation.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Window height depends on orientation, so it is recomputed whenever the configuration
        // changes.
        updateLayoutSize(newConfig.orientation);
    }

    @Override
    public void onResume() {
        // Sized here because the dialog window is available by onResume; this runs before
        // super.onResume.
        updateLayoutSize(getResources().getConfiguration().orientation);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_shoucash, container, false);
        ButterKnife.bind(this,rootView);

        // Initial balance comes from the hosting activity's intent extra "count", 0 when absent; a
        // successful payment overwrites it.
        mNumber.setText(String.valueOf(getActivity().getIntent().getIntExtra("count",0)));

        // The adapter starts with one blank row per sku id, so the list has rows before the query
        // answers.
        cashAdapter = new CashAdapter(context);

        mListView.setAdapter(cashAdapter);

        mListView.setOnItemClickListener(this);

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the query, which hides the error container and shows the progress
                // view again.
                if (billingHelper != null) {
                    queryPurchases();
                }
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }


    /**
     * Portrait phones and all tablets get a window two thirds of the screen height, e.g. a 1920 px
     * tall screen gives 1280 px; landscape phones wrap content. The cast back holds because a
     * window's attributes are WindowManager.LayoutParams.
     */
    private void updateLayoutSize(int orientation) {
        // Update dialog size
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        if (orientation == Configuration.ORIENTATION_PORTRAIT || DeviceUtil.isTablet(getContext())) {
            params.height =  DeviceUtil.getScreenSize(getActivity()).y * 2 / 3;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the billing connection and cancels any pending server verification, so its
        // callbacks no longer touch views after they are torn down.
        billingHelper.dispose();
        subscription.unsubscribe();
    }


    /**
     * Shows progress and hides an earlier error before the asynchronous query; inventoryListener
     * hides progress again on either outcome. The true flag asks for product details, which
     * inventoryListener reads.
     */
    private void queryPurchases() {
        mCashLoading.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
        billingHelper.queryInventoryAsync(true, skuIdList, inventoryListener);
    }

    /**
     * Sends the receipt, tagged with platform "Android", to the account server; bindFragment
     * delivers the result only while the fragment is attached.
     */
    private void verifyPurchase(final Purchase purchase) {
        PurchaseWrapper wrapper = new PurchaseWrapper();
        wrapper.receipt = purchase;
        wrapper.platform = "Android";
        Log.e(TAG, purchase.toString());
        // Replacing the field keeps only the latest request cancellable from onDestroyView.
        subscription = AppObservable.bindFragment(this, accountAPI.payment(wrapper))
                .subscribe(new Action1<Payment>() {
                    @Override
                    public void call(Payment payment) {
                        onPaymentSuccess(payment);
                    }

                    public void onPaymentSuccess(Payment payment) {
                        mCashLoading.setVisibility(View.GONE);
                        Log.e(TAG, payment.toString());
                        if (user != null) {
                            // State 2 follows state 1 from consumeListener, so the local record
                            // advances once the server accepts the payment; it is updated only
                            // when user is non-null.
                            ShouCashPaymentProvider.updatePaymentState(context, purchase,
                                    2, user.id);
                            ShouApplication.trackEvent(context,"User pay", "Charge", "Charge success");
                        }
                        // The server's account total replaces the shown balance; the toast formats
                        // the coins just bought and the new total, e.g. 100 and 350.
                        mNumber.setText(String.valueOf(payment.account.coins_amount));
                        String msg = String.format(getString(R.string.fragment_shou_cash_success_msg),payment.coins_amount,payment.account.coins_amount);
                        ToastUtil.show(context, Toast.LENGTH_SHORT, msg, Toast.LENGTH_SHORT);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onPaymentError(throwable);
                    }
                    public void onPaymentError(Throwable error) {
                        // On error the progress view is hidden and a server-error toast shown; the
                        // local record stays at state 1.
                        mCashLoading.setVisibility(View.GONE);
                        ShouApplication.trackEvent(context,"User pay", "Charge", "Charge  error Shou.TV server error");
                        ToastUtil.show(context, Toast.LENGTH_SHORT,
                                getString(R.string.toast_msg_buy_shou_cash_status_server_error), Toast.LENGTH_LONG);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShouCash shouCash = (ShouCash) cashAdapter.getItem(position);
        // Rows whose productId is null or empty are ignored; otherwise the product is remembered
        // for purchaseListener's sku check.
        if (TextUtils.isEmpty(shouCash.productId)) {
            return;
        } else {
            selectedProductId = shouCash.productId;
            launchPurchaseFlow(selectedProductId,user.id);
        }
    }

    /**
     * Launches the purchase UI flow for the given product on behalf of the given user.
     */
    public void launchPurchaseFlow(String sku, String userId) {
        // Returns quietly if onCreate has not run; context must be an Activity because the billing
        // flow is started from it, and 10001 is the request code onActivityResult passes back to
        // the helper.
        if (context == null || billingHelper == null) {
            return;
        }
        // launch the purchase UI flow.
        billingHelper.launchPurchaseFlow((Activity) context, sku, 10001, purchaseListener, userId);

    }

    /**
     * Listener for the end result of the purchase operation.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Progress is shown first and hidden again on failure; on success it stays visible
            // through consumption and verification.
            mCashLoading.setVisibility(View.VISIBLE);
            if (result.isFailure()) {
                // After a failed purchase the dialog can again be dismissed by back or an outside
                // touch.
                setCancelable(true);
                if (getDialog() != null) {
                    getDialog().setCanceledOnTouchOutside(true);
                }
                ShouApplication.trackPurchaseError(context, result);
                Log.d(TAG, "OnIabPurchaseFinishedListener error " + result.getMessage()
                        + " response= " + result.getResponse()
                );
                mCashLoading.setVisibility(View.GONE);
                ToastUtil.show(context, Toast.LENGTH_SHORT,
                        getString(R.string.toast_msg_buy_shou_cash_status_google_play_error) + ":" + result.getMessage(), Toast.LENGTH_LONG);
            }
            else if (purchase.getSku().equals(selectedProductId)) {
                // While the purchase is consumed and verified the dialog cannot be dismissed by
                // back or an outside touch. A successful purchase with a different sku matches
                // neither branch, so it is neither recorded nor consumed.
                if (getDialog() != null) {
                    getDialog().setCanceledOnTouchOutside(false);
                }
                setCancelable(false);

                // The payment is stored locally before consumption, so if a later step fails the
                // record remains in its initial state.
                ShouCashPayment payment = ShouCashPayment.initConvertToShouCashPayment(purchase, user.id);
                ShouCashPaymentProvider.insertPayment(context, payment);

                billingHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    /**
     * Called when consumption is complete.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) return;

            // State 1 marks the purchase as consumed; verifyPurchase then moves it to state 2 on
            // server success.
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                ShouCashPaymentProvider.updatePaymentState(context, purchase,
                        1, user.id);
                // verify purchase
                verifyPurchase(purchase);
            } else {
                //set  error state ,because consume error
                mCashLoading.setVisibility(View.GONE);
                // Consumption failure ends the flow here: progress hidden, error toast and
                // tracking, no server call.
                ToastUtil.show(context, Toast.LENGTH_SHORT,
                        getString(R.string.toast_msg_buy_shou_cash_status_value_error), Toast.LENGTH_LONG);
                ShouApplication.trackPurchaseError(context, result);
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };


    /**
     * Callback of the inventory query; fills the list with the available products.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d(TAG, "result error  " + result.getMessage());
                mCashLoading.setVisibility(View.GONE);
                // On failure the error container, with its retry button, takes the progress view's
                // place.
                mErrorContainer.setVisibility(View.VISIBLE);
            } else {
                // parse sku details
                List<ShouCash> shouCashList = new ArrayList<>();

                // Products are read in skuIdList order and ids without details are skipped, so
                // five ids with four answered give four rows; each detail's raw JSON is mapped
                // onto ShouCash by Gson.
                for (int i = 0; i < skuIdList.size(); i++) {
                    SkuDetails skuDetails = inventory.getSkuDetails(skuIdList.get(i));
                    if (skuDetails != null) {
                        Logger.log(TAG, skuDetails.toString());
                        shouCashList.add(new Gson().fromJson(skuDetails.getJson(), ShouCash.class));
                    }
                }

                mCashLoading.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                // The whole list is replaced, and notifyDataSetChanged makes the ListView redraw
                // with the new rows.
                cashAdapter.setItems(shouCashList);
                cashAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Starts with skuIdList.size() blank items (empty price and description) and is replaced
     * wholesale by setItems.
     */
    private class CashAdapter extends BaseAdapter {

        private List<ShouCash> items = new ArrayList<ShouCash>();

        private Context context;

        public CashAdapter(Context context) {
            this.context = context;
            ShouCash shouCash;
            items = new ArrayList<>();
            for (int i = 0; i < skuIdList.size(); i ++) {
                shouCash = new ShouCash();
                shouCash.price = "";
                shouCash.description = "";
                items.add(shouCash);
            }
        }

        public void setItems(List<ShouCash> items) {
            // Keeps the given list itself; callers must call notifyDataSetChanged afterwards.
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ListHolder holder;
            // Rows are recycled: a new view gets a ListHolder stored as its tag, and a reused view
            // brings its holder back.
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.shoucash_dialog_list_item, parent, false);
                holder = new ListHolder(view);
                view.setTag(holder);
            }else{
                holder = (ListHolder) view.getTag();
            }

            ShouCash shouCash = (ShouCash) getItem(position);
            holder.shouCashMoney.setText(shouCash.price);
            String description = shouCash.description;
            // The count text is set only for a non-empty description, using the value
            // StringUtil.parseCount returns in the count string.
            if(!TextUtils.isEmpty(description)) {

                holder.shouCashCount.setText(getString(R.string.fragment_shoucash_msg_count, StringUtil.parseCount(description)));
            }

            // Icons cycle through the eight drawables, so position 8 reuses the first icon and
            // position 9 the second.
            holder.shouCashImageView.setImageResource(moneyIcons[position%moneyIcons.length]);
            return view;
        }
    }

    /**
     * Holds one row's three views, bound by id in the constructor so getView looks them up once
     * per inflated row.
     */
    public class ListHolder {
        @Bind(R.id.shoucash_item_img)
        ImageView shouCashImageView;
        @Bind(R.id.shoucash_item_money)
        TextView shouCashMoney;
        @Bind(R.id.shoucash_item_count)
        TextView shouCashCount;

        public ListHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
