/*
 * Runs the change-email flow inside one activity. ShowEmailFragment checks the typed address and
 * posts an Email event on the bus. The sendEmailVerifyCode subscriber requests a code, then
 * replaces the fragment with VerifyEmailFragment on the back stack. That fragment posts a
 * Confirmation, and bindingEmail submits it, saves the account email and finishes with RESULT_OK.
 * While a request runs, showProgress swaps the content for the progress overlay, and showContent
 * swaps it back.
 */
package tv.shou.android.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.squareup.otto.Subscribe;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Consumer;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.Confirmation;
import tv.shou.android.api.model.Email;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BackHandlingFragment;
import tv.shou.android.base.EventBusActivity;
import tv.shou.android.events.BusHolder;
import tv.shou.android.ui.error.ErrorHandler;

public class ShowEmailActivity extends EventBusActivity {

  @BindView(R.id.content_container) FrameLayout mContentContainer;
  @BindView(R.id.progress_container) View mProgressContainer;
  @BindView(R.id.progress_text) TextView mProgressText;
  private ShowEmailFragment fragment;
  private AccountAPI accountApi;
  private UserAPI userApi;

  /**
   * Starts the screen for a result with request code 10. The type is passed as the type_email
   * extra, and onCreate reads it back with a default of 0 when it is absent.
   */
  public static void start(Activity activity, int type) {
    Intent intent = new Intent(activity, ShowEmailActivity.class);
    intent.putExtra("type_email", type);
    activity.startActivityForResult(intent, 10);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // popBackStack is asynchronous, so the isAdded check below still sees the current screen.
        // On the code screen, ShowEmailFragment has been replaced, so only the pop happens. On the
        // first screen nothing is stacked, so the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
          getSupportFragmentManager().popBackStack();
        }
        if (fragment != null && fragment.isAdded()) {
          finish();
        }
        return true;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_email);
    ButterKnife.bind(this);
    userApi = new UserAPI();
    accountApi = new AccountAPI();
    // Only a fresh start adds the fragment. After recreation the fragment manager restores it, and
    // it is found again by the single_pane tag so that the field points at the live instance.
    if (savedInstanceState == null) {
      fragment = ShowEmailFragment.newInstance(getIntent().getIntExtra("type_email", 0));
      if (!fragment.isAdded()) {
        getSupportFragmentManager().beginTransaction()
            .add(R.id.content_container, fragment, "single_pane")
            .commit();
      }
    } else {
      fragment = (ShowEmailFragment) getSupportFragmentManager().findFragmentByTag("single_pane");
    }
  }

  /**
   * Hides the content with INVISIBLE rather than GONE, so its layout space is kept while the
   * overlay shows resId as its message.
   */
  public void showProgress(int resId) {
    mContentContainer.setVisibility(View.INVISIBLE);
    mProgressContainer.setVisibility(View.VISIBLE);
    mProgressText.setText(resId);
  }

  public void showContent() {
    mProgressContainer.setVisibility(View.INVISIBLE);
    mContentContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Receives the Email events posted by ShowEmailFragment.onClick. The overlay stays up until the
   * request completes. On failure the content comes back, and validation errors are shown on this
   * activity before the general handler runs.
   */
  @Subscribe public void sendEmailVerifyCode(final Email email) {
    showProgress(R.string.activity_show_email_progress_text);
    accountApi.sendEmailVerifyCode(email)
        .compose(bindToLifecycle())
        .subscribe(new Consumer<Account>() {
          @Override public void accept(Account r) throws Exception {
            onEmailVerifyCodeSent(r);
          }
          public void onEmailVerifyCodeSent(Account account) {
            // If the activity is already finishing, no transaction is made and the overlay is left
            // as it is.
            if (!isFinishing()) {
              // The content is shown again 100 ms later, after the replacement below has been
              // queued.
              mProgressContainer.postDelayed(new Runnable() {
                @Override public void run() {
                  showContent();
                }
              }, 100);
              FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
              transaction.replace(R.id.content_container, VerifyEmailFragment.newInstance(email.email));
              // Adding to the back stack lets popBackStack in onOptionsItemSelected return to the
              // email-entry screen.
              transaction.addToBackStack(null).commit();
            }
          }
        }, new Consumer<Throwable>() {
          @Override public void accept(Throwable r) throws Exception {
            onEmailVerifyError(r);
          }
          public void onEmailVerifyError(Throwable throwable) {
            showContent();
            ErrorHandler.showValidationErrors(throwable, ShowEmailActivity.this);
            ErrorHandler.handle(throwable);
          }
        });
  }

  /**
   * Receives the Confirmation events posted by VerifyEmailFragment, which carry the address and
   * the four-character code.
   */
  @Subscribe public void bindingEmail(Confirmation confirmation) {
    showProgress(R.string.toast_account_kit_verify_phone_binding_phone_loading);
    // verify email
    accountApi.bindingEmail(confirmation)
        .compose(bindToLifecycle())
        .subscribe(new Consumer<Account>() {
          @Override public void accept(Account r) throws Exception {
            onEmailBound(r);
          }

          public void onEmailBound(Account account) {
            // The confirmed address is stored on the local account before the result goes back to
            // the caller of start.
            userApi.saveAccountEmail(account);
            setResult(RESULT_OK);
            finish();
          }
        }, new Consumer<Throwable>() {
          @Override public void accept(Throwable r) throws Exception {
            onBindingError(r);
          }

          public void onBindingError(Throwable throwable) {
            showContent();
            ErrorHandler.showValidationErrors(throwable, ShowEmailActivity.this);
            ErrorHandler.handle(throwable);
          }
        });
  }

  /**
   * Email-entry screen. With emailType 1 the text is compared with the account's current email.
   * With emailType 0 the text only needs to be non-empty.
   */
  public static class ShowEmailFragment extends BackHandlingFragment {

    @BindView(R.id.account_label_tip1) TextView mAccountLabelTip;
    @BindView(R.id.account_label_tip2) TextView mAccountLabelTip2;
    @BindView(R.id.account_email) EditText mAccountEmail;
    @BindView(R.id.btn_next_panel) View mBtnNextPanel;
    @BindView(R.id.btn_next) TextView mBtnNextView;
    private InputMethodManager inputMethodManager;
    private int emailType;
    private Unbinder unbinder;
    private UserAPI userApi;
    private User user;

    public static ShowEmailFragment newInstance(int type) {
      ShowEmailFragment fragment = new ShowEmailFragment();
      Bundle args = new Bundle();
      args.putInt("type_email", type);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Runs after onCreateView has bound the views. The text is set before setupListeners adds the
     * watcher, so filling it does not fire afterTextChanged. setupListeners then refreshes the
     * button and labels itself.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      userApi = new UserAPI();
      user = userApi.getAccount();
      emailType = getArguments().getInt("type_email");

      mAccountEmail.setText(user.email);
      // listeners
      setupListeners();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      inputMethodManager =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void hideKeyboard() {
      inputMethodManager.hideSoftInputFromWindow(mAccountEmail.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void showKeyboard() {
      inputMethodManager.showSoftInput(mAccountEmail, 0);
    }

    public void updateButtonState() {
      if ((emailType == 1
          && (TextUtils.equals(mAccountEmail.getText(), user.email) || TextUtils.isEmpty(mAccountEmail.getText())))
          || (emailType == 0 && TextUtils.isEmpty(mAccountEmail.getText()))) {
        mBtnNextPanel.setBackgroundResource(R.drawable.bg_fragment_show_email_normal_null);
        mBtnNextView.setTextColor(ContextCompat.getColor(getContext(), R.color.shou_red));
      }
      else {
        mBtnNextPanel.setBackgroundResource(R.drawable.bg_fragment_show_email_normal);
        mBtnNextView.setTextColor(ContextCompat.getColor(getContext(), R.color.shou_white));
      }
      if (TextUtils.equals(mAccountEmail.getText(), user.email) && emailType == 1) {
        mBtnNextPanel.setVisibility(View.GONE);
      } else {
        mBtnNextPanel.setVisibility(View.VISIBLE);
      }
    }

    private void setupListeners() {
      mAccountEmail.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
          updateButtonState();
          updateLabels();
        }
      });

      // Only type 0 opens the keyboard on entry, 100 ms after setup.
      if (emailType == 0) {
        mAccountEmail.postDelayed(new Runnable() {
          @Override public void run() {
            showKeyboard();
          }
        }, 100);
      }
      updateButtonState();
      updateLabels();
    }

    /**
     * Tip 1 shows the current account email only while type 1 text differs from it. Tip 2 shows
     * the verified message with a symbol argument when type 1 text matches, and the default tip
     * otherwise.
     */
    public void updateLabels() {
      if (!TextUtils.equals(mAccountEmail.getText(), user.email) && emailType == 1) {
        mAccountLabelTip.setText(getString(R.string.fragment_show_email_account_label_tip1, user.email));
        mAccountLabelTip.setVisibility(View.VISIBLE);
      } else {
        mAccountLabelTip.setVisibility(View.GONE);
      }

      if (TextUtils.equals(mAccountEmail.getText(), user.email) && emailType == 1) {
        mAccountLabelTip2.setText(getString(R.string.fragment_show_email_account_email_label_verified, "\uD83D\uDC4C"));
      } else {
        mAccountLabelTip2.setText(R.string.fragment_show_email_account_label_tip2);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_show_email, container, false);
      unbinder = ButterKnife.bind(this, view);
      return view;
    }

    @Override public void onDestroyView() {
      super.onDestroyView();
      // unbinder is null if onCreateView never ran, and unbind itself throws if it is called
      // twice.
      if (unbinder != null) {
        unbinder.unbind();
      }
    }

    @OnClick(R.id.btn_next_panel)
    public void onClick() {
      // Uses the same condition as the null-style branch of updateButtonState, so a click on that
      // style shows a toast instead of posting.
      if ((emailType == 1
          && (TextUtils.equals(mAccountEmail.getText(), user.email) || TextUtils.isEmpty(mAccountEmail.getText())))
          || (emailType == 0 && TextUtils.isEmpty(mAccountEmail.getText()))) {
        Toasty.info(getActivity(), getString(R.string.activity_account_toast_invalid_email)).show();
      }
      else {
        hideKeyboard();
        // Posted on the bus, where ShowEmailActivity.sendEmailVerifyCode subscribes to Email
        // events.
        BusHolder.getBus().post(new Email(mAccountEmail.getText().toString()));
      }
    }
  }
}
