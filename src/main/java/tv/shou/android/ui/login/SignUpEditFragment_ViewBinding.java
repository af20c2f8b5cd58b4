/*
 * Sets SignUpEditFragment's bound view fields from an inflated layout and clears them again. The
 * constructor looks up each required id and casts it, failing when a view is missing or has the
 * wrong type. unbind nulls the same fields and the target reference, so a second unbind throws
 * IllegalStateException.
 */
package tv.shou.android.ui.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class SignUpEditFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a repeated unbind is detected.
   */
  private SignUpEditFragment target;

  public SignUpEditFragment_ViewBinding(SignUpEditFragment target, View source) {
    this.target = target;

    target.usernameView = Utils.findRequiredViewAsType(source, R.id.account_username, "field 'usernameView'", EditText.class);
    target.displayNameView = Utils.findRequiredViewAsType(source, R.id.account_name, "field 'displayNameView'", EditText.class);
    target.biographyView = Utils.findRequiredViewAsType(source, R.id.account_biography, "field 'biographyView'", EditText.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.account_avatar, "field 'avatarView'", ImageView.class);
    target.textViewUserName = Utils.findRequiredViewAsType(source, R.id.account_text_username, "field 'textViewUserName'", TextView.class);
  }

  @Override
  public void unbind() {
    SignUpEditFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usernameView = null;
    target.displayNameView = null;
    target.biographyView = null;
    target.avatarView = null;
    target.textViewUserName = null;
  }
}
