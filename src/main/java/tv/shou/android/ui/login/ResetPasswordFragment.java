/*
 * Lets the user choose a new password, using a reset token passed in through the fragment
 * arguments. newInstance stores the token in the arguments bundle, and onCreate reads it back into
 * a field. The submit click then sends that token with the typed password to the account API.
 * Success opens the account screen, while failure logs the error, shows a toast and re-enables the
 * button. The request's Disposable is kept so onDestroy can cancel it.
 */
package tv.shou.android.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import es.dmoral.toasty.Toasty;

import com.dd.processbutton.iml.ActionProcessButton;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.ResetPassword;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.util.Logger;

public class ResetPasswordFragment extends BackHandlingFragment {

    private AccountAPI accountApi;
    private String resetToken;
    private Disposable resetDisposable;

    /**
     * Passing the token through arguments rather than a constructor keeps it across fragment
     * re-creation, because the framework restores the arguments bundle.
     */
    public static ResetPasswordFragment newInstance(String resetPasswordToken) {
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putString("reset_password_token", resetPasswordToken);
        resetPasswordFragment.setArguments(args);
        return resetPasswordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set, as newInstance does. The token is null if
        // newInstance was given null.
        resetToken = getArguments().getString("reset_password_token");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        accountApi = new AccountAPI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, parent, false);
        final EditText pwdView = (EditText) view.findViewById(R.id.account_password);
        final ActionProcessButton resetPasswordButton = (ActionProcessButton) view.findViewById(R.id.account_reset_password);
        resetPasswordButton.setMode(ActionProcessButton.Mode.ENDLESS);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String pwd = pwdView.getText().toString();

                // Only an empty password is rejected locally. The toast names both password and
                // token because a server rejection of either reaches the error consumer with the
                // same message.
                if (TextUtils.isEmpty(pwd)) {
                    Toasty.error(getActivity(), getString(R.string.activity_account_toast_invalid_password_or_token)).show();
                    return;
                }

                v.setEnabled(false);
                resetPasswordButton.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(true);
                // The token is the value read from the arguments in onCreate, so it is whatever
                // the caller of newInstance supplied.
                ResetPassword resetPassword = new ResetPassword(resetToken, pwd);
                resetDisposable = accountApi.resetPassword(resetPassword).subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        resetPasswordButton.setProgress(100);
                        // The button stays disabled on success because the app moves to another
                        // screen.
                        AccountActivity.openScreen(getActivity());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The tag is a fixed string rather than derived from the class.
                        Logger.errorWithThrowable("tv.shou.android.route.user.ResetPasswordFragment", throwable);
                        Toasty.error(getActivity(), getString(R.string.activity_account_toast_invalid_password_or_token)).show();
                        resetPasswordButton.setProgress(-1);
                        getActivity().setProgressBarIndeterminateVisibility(false);
                        v.setEnabled(true);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Disposing stops the consumers, which call getActivity(), from running after destruction.
        if (resetDisposable != null) {
            resetDisposable.dispose();
        }
        super.onDestroy();
    }
}
