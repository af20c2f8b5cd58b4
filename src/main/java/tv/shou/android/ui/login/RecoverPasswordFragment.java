/*
 * Shows an email field and a reset button that asks the account API to send a password-recovery
 * request for that address. A click checks the field, puts the button into its progress state and
 * subscribes to the request. On success the email field is swapped for a confirmation message. On
 * failure the button is restored so the user can retry. The subscription is kept in a field so
 * onDestroy can dispose it.
 */
package tv.shou.android.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.dmoral.toasty.Toasty;

import com.dd.processbutton.iml.ActionProcessButton;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.Email;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;

public class RecoverPasswordFragment extends BackHandlingFragment {

    private AccountAPI accountApi;
    private Disposable recoverDisposable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The click handler reads this field, so it must be set before the first click.
        accountApi = new AccountAPI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover_password, parent, false);
        final EditText emailView = (EditText) view.findViewById(R.id.account_email);
        final TextView recoverPasswordView = (TextView) view.findViewById(R.id.account_recover_password_view);
        final ActionProcessButton resetPasswordButton = (ActionProcessButton) view.findViewById(R.id.account_reset_password);
        // In endless mode the button animates continuously while its progress is between 1 and 99,
        // rather than showing a filling bar.
        resetPasswordButton.setMode(ActionProcessButton.Mode.ENDLESS);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String email = emailView.getText().toString();

                // Only emptiness is checked here. Any other bad address is left to the server,
                // whose rejection reaches the error consumer below with the same toast.
                if (TextUtils.isEmpty(email)) {
                    Toasty.error(getActivity(), getString(R.string.activity_account_toast_invalid_email)).show();
                    return;
                }

                // Disabling the clicked view blocks a second request while this one is in flight.
                // Only the error path turns it back on.
                v.setEnabled(false);
                resetPasswordButton.setProgress(1);
                getActivity().setProgressBarIndeterminateVisibility(true);
                // Only the latest subscription is stored, and that is the one onDestroy disposes.
                recoverDisposable = accountApi.recoverPassword(new Email(email)).subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        recoverPasswordView.setVisibility(View.VISIBLE);
                        emailView.setVisibility(View.GONE);
                        // Progress 100 shows the completed state. The button stays disabled
                        // because the form is finished.
                        resetPasswordButton.setProgress(100);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Toasty.error(getActivity(), getString(R.string.activity_account_toast_invalid_email)).show();
                        // Progress -1 shows the button's error state.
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
        // Null if the user never submitted. Disposing stops the consumers, which touch views and
        // getActivity(), from running after the fragment is destroyed.
        if (recoverDisposable != null) {
            recoverDisposable.dispose();
        }
        super.onDestroy();
    }
}
