/*
 * Sets the fragment's bound view fields from its inflated layout and clears them again. The
 * constructor looks up each id under the source view and assigns the matching field. unbind nulls
 * the same fields and may run only once per binding.
 */
package tv.shou.android.ui.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.AccountItem;

public class AccountEditFragment_ViewBinding implements Unbinder {
  private AccountEditFragment target;

  @UiThread
  public AccountEditFragment_ViewBinding(AccountEditFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a view of the wrong class fails here with the
    // quoted field name.
    target.mUsernameAccount = Utils.findRequiredViewAsType(source, R.id.account_username, "field 'mUsernameAccount'", AccountItem.class);
    target.mDisplayNameAccount = Utils.findRequiredViewAsType(source, R.id.account_display_name, "field 'mDisplayNameAccount'", AccountItem.class);
    target.mBiographyAccount = Utils.findRequiredViewAsType(source, R.id.account_biography, "field 'mBiographyAccount'", AccountItem.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.account_avatar, "field 'avatarView'", SimpleDraweeView.class);
    target.avatarViewClick = Utils.findRequiredViewAsType(source, R.id.account_avatar_click, "field 'avatarViewClick'", ImageView.class);
    target.coverView = Utils.findRequiredViewAsType(source, R.id.account_cover, "field 'coverView'", SimpleDraweeView.class);
    // coverViewClick is typed as a plain View, so no class check is made.
    target.coverViewClick = Utils.findRequiredView(source, R.id.account_cover_click, "field 'coverViewClick'");
    target.coverLayout = Utils.findRequiredViewAsType(source, R.id.cover_layout, "field 'coverLayout'", FrameLayout.class);
    target.mEmailAccount = Utils.findRequiredViewAsType(source, R.id.account_email, "field 'mEmailAccount'", AccountItem.class);
    target.mPhoneAccount = Utils.findRequiredViewAsType(source, R.id.account_phone, "field 'mPhoneAccount'", AccountItem.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccountEditFragment target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUsernameAccount = null;
    target.mDisplayNameAccount = null;
    target.mBiographyAccount = null;
    target.avatarView = null;
    target.avatarViewClick = null;
    target.coverView = null;
    target.coverViewClick = null;
    target.coverLayout = null;
    target.mEmailAccount = null;
    target.mPhoneAccount = null;
    target.mProgressBar = null;
  }
}
