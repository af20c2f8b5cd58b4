/*
 * Fills SignUpFragment's email, password and submit-button fields from the inflated view, and
 * clears them on unbind. The constructor must run after the layout is inflated, and unbind can run
 * only once.
 */
package tv.shou.android.ui.login;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dd.processbutton.iml.ActionProcessButton;

import tv.shou.android.R;

/**
 * Binds the three sign-up views. Each id is required in the inflated layout.
 */
public class SignUpFragment_ViewBinding implements Unbinder {
  /**
   * A null target marks the binding as already cleared.
   */
  private SignUpFragment target;

  public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
    this.target = target;

    target.mAccountEmail = Utils.findRequiredViewAsType(source, R.id.account_email, "field 'mAccountEmail'", AutoCompleteTextView.class);
    target.mAccountPassword = Utils.findRequiredViewAsType(source, R.id.account_password, "field 'mAccountPassword'", EditText.class);
    // The button must be an ActionProcessButton, or the lookup fails.
    target.mAccountSignUp = Utils.findRequiredViewAsType(source, R.id.account_sign_up, "field 'mAccountSignUp'", ActionProcessButton.class);
  }

  /**
   * Nulls the references so no view outlives unbinding.
   */
  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the field writes means a repeated unbind throws instead of clearing
    // twice.
    this.target = null;

    target.mAccountEmail = null;
    target.mAccountPassword = null;
    target.mAccountSignUp = null;
  }
}
