/*
 * Signs the user in with an identifier, prefilled from the device's account emails, and a
 * password. The submit click checks both fields and calls the account API. On success the returned
 * user is stored through the user API before the account screen opens. Errors go to the shared
 * error handler for both the general and the authentication-specific messages. The request is
 * bound to the fragment's lifecycle instead of being held in a field, and a separate link opens
 * the forgot-password screen.
 */
package tv.shou.android.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import es.dmoral.toasty.Toasty;

import com.dd.processbutton.iml.ActionProcessButton;

import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.AppUtils;

public class SignInFragment extends BackHandlingFragment {

    private UserAPI userApi;
    private AccountAPI accountApi;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both APIs are used on the success path: one performs the login and the other saves the
        // returned user.
        userApi = new UserAPI();
        accountApi = new AccountAPI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, parent, false);
        final AutoCompleteTextView identifyView = (AutoCompleteTextView) view.findViewById(R.id.account_identify);
        // When the array is empty, the field stays blank and has no suggestions. Otherwise the
        // first email is filled in and all of them are offered as completions.
        String[] emailArray = AppUtils.getAccountEmailArray(getActivity());
        if (emailArray.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, emailArray);

            identifyView.setText(emailArray[0]);
            identifyView.setAdapter(adapter);
        }

        final EditText passwordView = (EditText) view.findViewById(R.id.account_password);
        final ActionProcessButton signInButton = (ActionProcessButton) view.findViewById(R.id.account_sign_in);
        signInButton.setMode(ActionProcessButton.Mode.ENDLESS);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String identify = identifyView.getText().toString();
                String password = passwordView.getText().toString();
                // Both fields must be non-empty. Either one missing shows the same toast and sends
                // nothing.
                if (TextUtils.isEmpty(identify) || TextUtils.isEmpty(password)) {
                    Toasty.error(getActivity(), getString(R.string.activity_account_toast_invalid_identify_or_password)).show();
                    return;
                }

                // Disabling the clicked view prevents duplicate logins while the request runs.
                // Only the error path re-enables it.
                v.setEnabled(false);
                signInButton.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(true);

                // compose(bindToLifecycle()) ties the subscription to the fragment's lifecycle, so
                // no Disposable field is kept and onDestroy has nothing to release.
                accountApi.loginByIdentify(identify, password).compose(bindToLifecycle()).subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        // The user is saved before the screen change, so the stored account is
                        // already in place when the next screen opens.
                        userApi.saveAccount(user);

                        signInButton.setProgress(100);
                        AccountActivity.openScreen(getActivity());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Both handlers receive the same throwable: first the general one, then
                        // the authentication-specific one, which also gets the activity.
                        ErrorHandler.showError(throwable, false, false);
                        ErrorHandler.showAuthError(throwable, getActivity());

                        signInButton.setProgress(-1);
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        // Re-enabling lets the user correct the fields and try again.
                        v.setEnabled(true);
                    }
                });
            }
        });

        view.findViewById(R.id.forgot_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.openForgotPassword(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
