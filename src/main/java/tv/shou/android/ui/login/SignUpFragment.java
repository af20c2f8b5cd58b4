package com.zenmelix.shou.route.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.Gson;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import rx.Subscription;
import rx.android.app.AppObservable;

import io.vec.util.AppInstallUtils;
import io.vec.util.Logger;
import io.vec.util.PermissionUtil;
import io.vec.util.ScreenTracker;
import io.vec.util.StringUtil;
import io.vec.util.ToastUtil;

import tv.shou.android.R;

/**
 * First sign-up step. It sends the email, password and device id to create the account, then moves
 * to the profile edit screen.
 */
public class SignUpFragment extends Fragment {

    private UserAPI userApi;
    private AccountAPI accountApi;
    private Subscription subscription;

    @Bind(R.id.account_email)
    AutoCompleteTextView mAccountEmail;
    @Bind(R.id.account_password)
    EditText mAccountPassword;
    @Bind(R.id.account_sign_up)
    ActionProcessButton mAccountSignUp;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ScreenTracker.trackScreen(getActivity(), "com.zenmelix.shou.route.user.SignUpFragment");

        userApi = new UserAPI(getActivity());
        accountApi = new AccountAPI(getActivity());
        // Offers the device's account emails as suggestions and pre-fills the first one. With no
        // emails the field is left empty.
        String[] emails = AppInstallUtils.getAccountEmails(getActivity());
        if (emails.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, emails);
            mAccountEmail.setAdapter(adapter);
            mAccountEmail.setText(emails[0]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        ButterKnife.bind(this, rootView);

        mAccountSignUp.setMode(ActionProcessButton.Mode.ENDLESS);
        mAccountSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String email = mAccountEmail.getText().toString();
                final String password = mAccountPassword.getText().toString();

                // Both fields must be non-empty. No other check is made here.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT);
                } else {
                    // The button is disabled before the request so repeated taps cannot create two
                    // accounts. It is re-enabled only on error.
                    v.setEnabled(false);
                    mAccountSignUp.setProgress(1);
                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    Account account = new Account();
                    // The device id from PermissionUtil is sent along with the new account.
                    account.device = PermissionUtil.getDeviceId(getActivity());
                    account.email = email;
                    account.password = password;

                    subscription = AppObservable.bindFragment(SignUpFragment.this, accountApi.create(account)).subscribe(
                            (User user) -> {
                                // The account is saved before profile edit starts, because that
                                // screen reads it through getAccount.
                                userApi.saveAccount(user);
                                mAccountSignUp.setProgress(100);
                                AccountActivity.startProfileEdit(getActivity());
                                getActivity().finish();
                            },
                            (Throwable error) -> {
                                Logger.log("SignUpFragment", error);
                                if (error instanceof BaseAPI.NoConnectionException) {
                                    ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT);
                                } else if (error instanceof BaseAPI.SignUpFailedException) {
                                    // Same failure format as profile edit: a JSON array of strings
                                    // joined with the separator built from 0x2022 plus a space.
                                    String message = StringUtil.join(String.format("%C ", 0x2022), new Gson().fromJson(error.getMessage(), String[].class));
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(message)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create()
                                            .show();
                                } else if (error instanceof BaseAPI.ConnectionTimeoutException) {
                                    ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT);
                                } else if (error instanceof BaseAPI.NotFoundException) {
                                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_screen_toast_update_required), Toast.LENGTH_LONG);
                                } else if (error instanceof BaseAPI.ServerErrorException) {
                                    ToastUtil.show(getActivity(), 0, getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT);
                                } else {
                                    ToastUtil.show(getActivity(), 0, getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT);
                                }
                                // Only failures are tracked here.
                                ShouApplication.trackEvent(getActivity(), "Detect report", "Sign up detect", "Sign up failed");
                                mAccountSignUp.setProgress(-1);
                                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                v.setEnabled(true);
                            }
                    );
                }
            }
        });

        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the create callbacks from reaching the fragment after it is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views when the view goes away. A later onCreateView binds fresh ones.
        ButterKnife.unbind(this);
    }
}
