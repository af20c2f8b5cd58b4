/*
 * Signs up a new account from an email and a password. onCreateView binds the views and wires the
 * sign-up button, and onActivityCreated creates the API objects and fills in the email box from
 * the device's account emails. A click checks both fields, sends an Account with device details
 * through accountApi.create, and on success stores the returned user, opens the profile edit
 * screen and finishes the host activity. A failure is logged, shown as a toast or dialog by type
 * and tracked, and leaves the button ready for another try.
 */
package tv.shou.android.ui.login;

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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.Gson;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.User;

import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

import java.net.SocketTimeoutException;

import tv.shou.android.util.AppUtils;
import tv.shou.android.util.Logger;
import tv.shou.android.util.SystemUtils;
import io.vec.util.ScreenTracker;

import tv.shou.android.R;

public class SignUpFragment extends Fragment {

    private UserAPI userApi;
    private AccountAPI accountApi;
    /**
     * The pending create request, disposed in onDestroy; each click replaces it.
     */
    private Disposable subscription;
    private Unbinder unbinder;

    @BindView(R.id.account_email)
    AutoCompleteTextView mAccountEmail;
    @BindView(R.id.account_password)
    EditText mAccountPassword;
    @BindView(R.id.account_sign_up)
    ActionProcessButton mAccountSignUp;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ScreenTracker.trackScreen(getActivity(), "com.zenmelix.shou.route.user.SignUpFragment");

        userApi = new UserAPI();
        accountApi = new AccountAPI();
        String[] emails = AppUtils.getAccountEmailArray(getActivity());
        // Only when the device lists any emails: the first one is filled in, and the adapter
        // offers all of them as suggestions while typing.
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

                // Both fields must be non-empty; nothing else, such as the email's format, is
                // checked before sending.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    Toast.makeText(getActivity(), getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT).show();
                } else {
                    // Disabling the button blocks a second sign-up while one is pending; only the
                    // error path turns it back on.
                    v.setEnabled(false);
                    mAccountSignUp.setProgress(1);
                    getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    Account account = new Account();
                    // The device's details are sent along with the new account.
                    account.device = SystemUtils.getDeviceInfo(getActivity());
                    account.email = email;
                    account.password = password;

                    // Unlike the profile edit screen, this request is not bound to the fragment's
                    // lifecycle; it is only disposed in onDestroy.
                    subscription = accountApi.create(account).subscribe(
                            (User user) -> {
                                userApi.saveAccount(user);
                                mAccountSignUp.setProgress(100);
                                // The host activity is finished so that going back from profile
                                // edit does not return to the sign-up form.
                                AccountActivity.openSignUpEdit(getActivity());
                                getActivity().finish();
                            },
                            (Throwable error) -> {
                                // Every failure is logged before it is matched to a message.
                                Logger.errorWithThrowable("SignUpFragment", error);
                                if (error instanceof ShouAPI.NoNetworkException) {
                                    Toast.makeText(getActivity(), getString(R.string.toast_api_error_no_connection), Toast.LENGTH_SHORT).show();
                                } else if (error instanceof HttpException && ((HttpException) error).code() == 422) {
                                    // A 422 body is a JSON array of strings; TextUtils.join puts
                                    // the separator, the character with code point 0x2022 plus a
                                    // space, between them, so ["a","b"] becomes "a", separator,
                                    // "b".
                                    String message = TextUtils.join(String.format("%C ", 0x2022), new Gson().fromJson(((HttpException) error).response().errorBody().string(), String[].class));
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
                                } else if (error instanceof SocketTimeoutException) {
                                    Toast.makeText(getActivity(), getString(R.string.toast_api_error_connection_timeout), Toast.LENGTH_SHORT).show();
                                } else if (error instanceof HttpException && ((HttpException) error).code() == 404) {
                                    Toast.makeText(getActivity(), getString(R.string.activity_screen_toast_update_required), Toast.LENGTH_LONG).show();
                                } else if (error instanceof ShouAPI.ServerErrorException) {
                                    Toast.makeText(getActivity(), getString(R.string.toast_api_error_server_5xx), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.activity_account_toast_sign_up_failed), Toast.LENGTH_SHORT).show();
                                }
                                // Tracked once for every failure, whichever message was shown.
                                ShouApplication.trackEvent(getActivity(), "Detect report", "Sign up detect", "Sign up failed");
                                // Resets the button, hides the progress indicator and allows
                                // another try.
                                mAccountSignUp.setProgress(-1);
                                getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                                v.setEnabled(true);
                            }
                    );
                }
            }
        });

        // The views are bound a second time here, and the Unbinder from this call is the one that
        // onDestroyView uses.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null) {
            // Disposing stops a pending sign-up from calling back after the fragment is destroyed.
            subscription.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields once the view hierarchy is gone.
        unbinder.unbind();
    }
}
