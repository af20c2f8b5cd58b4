/*
 * Connects the email-entry fragment to its inflated layout. The constructor looks up five views by
 * id, stores them in the fragment's fields, and sends clicks on the next panel to the fragment's
 * onClick. unbind clears those fields and the listener, and may run only once per binding.
 */
package tv.shou.android.ui.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class ShowEmailActivity$ShowEmailFragment_ViewBinding implements Unbinder {
  private ShowEmailActivity.ShowEmailFragment target;

  /**
   * Held apart from the fragment's field so that unbind can still detach the click listener after
   * that field has been set to null.
   */
  private View btnNextPanelView;

  public ShowEmailActivity$ShowEmailFragment_ViewBinding(
      final ShowEmailActivity.ShowEmailFragment target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the error that is thrown when a required id is missing
    // from the layout.
    target.mAccountEmail = Utils.findRequiredViewAsType(source, R.id.account_email, "field 'mAccountEmail'", EditText.class);
    target.mAccountLabelTip = Utils.findRequiredViewAsType(source, R.id.account_label_tip1, "field 'mAccountLabelTip'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_next_panel, "field 'mBtnNextPanel' and method 'onClick'");
    target.mBtnNextPanel = view;
    btnNextPanelView = view;
    // Clicks pass through a debouncing listener, so rapid repeats do not each reach onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
    target.mAccountLabelTip2 = Utils.findRequiredViewAsType(source, R.id.account_label_tip2, "field 'mAccountLabelTip2'", TextView.class);
    target.mBtnNextView = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mBtnNextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowEmailActivity.ShowEmailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAccountEmail = null;
    target.mAccountLabelTip = null;
    target.mBtnNextPanel = null;
    target.mAccountLabelTip2 = null;
    target.mBtnNextView = null;

    btnNextPanelView.setOnClickListener(null);
    btnNextPanelView = null;
  }
}
