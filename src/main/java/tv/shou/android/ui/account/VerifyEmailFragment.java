/*
 * Code-entry screen for the address passed to newInstance. A PinEntryView reports each entered pin
 * to updateVerifyButton, which restyles the verify button. A click with exactly four characters
 * posts a Confirmation, which ShowEmailActivity.bindingEmail submits. The resend link calls the
 * account API itself, showing a progress bar while the request runs and a dialog when it succeeds.
 */
package tv.shou.android.ui.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.Confirmation;
import tv.shou.android.api.model.Email;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.events.BusHolder;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.widget.PinEntryView;

public class VerifyEmailFragment extends BackHandlingFragment {

  @BindView(R.id.pin_entry_view) PinEntryView mPinEntryView;
  @BindView(R.id.btn_verify_panel) View mBtnVerifyPanel;
  @BindView(R.id.tv_re_send) TextView mReSend;
  @BindView(R.id.progress) ProgressBar mProgressBar;
  @BindView(R.id.btn_verify) TextView mBtnVerifyView;
  private InputMethodManager inputMethodManager;
  private AccountAPI accountApi;
  private Unbinder unbinder;
  private String email;
  /**
   * Captured in onAttach and used as the context for the resend dialog.
   */
  private Context context;

  public static VerifyEmailFragment newInstance(String email) {
    VerifyEmailFragment fragment = new VerifyEmailFragment();
    Bundle args = new Bundle();
    args.putString("email", email);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The address must be in the arguments, as newInstance sets it. It is used for resend, for the
    // confirmation and in the dialog text.
    email = getArguments().getString("email");
    inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  /**
   * The API and the pin listener are set here, after onCreateView has bound the views.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    accountApi = new AccountAPI();
    mPinEntryView.setOnPinEnteredListener(pinListener);
    // Passing null sets the inactive style, since TextUtils.isEmpty treats null as empty.
    updateVerifyButton(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_verify_email, container, false);
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  /**
   * Only a pin of exactly four characters gets the normal background and white text. For example,
   * "123" or null keeps the null background and red text. The style alone does not block clicks,
   * so onClick checks the length again.
   */
  public void updateVerifyButton(String enteredPin) {
    if (!TextUtils.isEmpty(enteredPin) && enteredPin.length() == 4) {
      mBtnVerifyPanel.setBackgroundResource(R.drawable.bg_fragment_show_email_normal);
      mBtnVerifyView.setTextColor(ContextCompat.getColor(getContext(), R.color.shou_white));
    }
    else {
      mBtnVerifyPanel.setBackgroundResource(R.drawable.bg_fragment_show_email_normal_null);
      mBtnVerifyView.setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
    }
  }

  private PinEntryView.OnPinEnteredListener pinListener = new PinEntryView.OnPinEnteredListener() {
    @Override public void onPinEntered(String enteredPin) {
      updateVerifyButton(enteredPin);
    }
  };

  /**
   * The dialog cannot be cancelled, so only its OK button brings the resend link back, and only
   * while the fragment is still added.
   */
  private void showResendDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.fragment_verify_dialog_title);
    builder.setCancelable(false);
    builder.setMessage(getString(R.string.fragment_verify_dialog_message, email));
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        if (isAdded()) {
          mReSend.setVisibility(View.VISIBLE);
          dialog.dismiss();
        }
      }
    });
    builder.create().show();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    if (unbinder != null) {
      unbinder.unbind();
    }
  }

  private void hideKeyboard() {
    inputMethodManager.hideSoftInputFromWindow(mPinEntryView.getWindowToken(),
        InputMethodManager.HIDE_NOT_ALWAYS);
  }

  @OnClick({R.id.btn_verify_panel, R.id.tv_re_send})
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_verify_panel:
        String code = mPinEntryView.getText().toString();
        // A shorter or empty code does nothing and shows no message.
        if (!TextUtils.isEmpty(code) && code.length() == 4) {
          hideKeyboard();
          // Received by ShowEmailActivity.bindingEmail, which shows its own progress overlay and
          // finishes on success.
          BusHolder.getBus().post(new Confirmation(email, code));
        }
        break;
      case R.id.tv_re_send:
        hideKeyboard();
        // The link is hidden while a resend runs, so it cannot start a second request. Both
        // outcomes below hide the progress bar. The link returns after the dialog's OK, or at once
        // on error.
        mReSend.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        accountApi.sendEmailVerifyCode(new Email(email))
            .compose(bindToLifecycle())
            .subscribe(new Consumer<Account>() {
              @Override public void accept(Account r) throws Exception {
                onResendSuccess(r);
              }

              public void onResendSuccess(Account account) {
                mProgressBar.setVisibility(View.INVISIBLE);
                showResendDialog();
              }
            }, new Consumer<Throwable>() {
              @Override public void accept(Throwable r) throws Exception {
                onResendError(r);
              }

              public void onResendError(Throwable throwable) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mReSend.setVisibility(View.VISIBLE);
                ErrorHandler.showValidationErrors(throwable, getActivity());
                ErrorHandler.handle(throwable);
              }
            });
        break;
    }
  }
}
