/*
 * Connects VerifyEmailFragment to its layout. It looks up five views by id and sends clicks on the
 * verify panel and the resend link to the fragment's single onClick, which tells them apart by
 * view id. unbind sets the fields to null, detaches both listeners, and throws if it runs twice.
 */
package tv.shou.android.ui.account;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.PinEntryView;

public class VerifyEmailFragment_ViewBinding implements Unbinder {
  private VerifyEmailFragment target;

  /**
   * The two clickable views are also held here so that their listeners can be removed after the
   * fragment's fields are cleared.
   */
  private View btnVerifyPanelView;

  private View reSendView;

  public VerifyEmailFragment_ViewBinding(final VerifyEmailFragment target, View source) {
    this.target = target;

    View view;
    target.mPinEntryView = Utils.findRequiredViewAsType(source, R.id.pin_entry_view, "field 'mPinEntryView'", PinEntryView.class);
    view = Utils.findRequiredView(source, R.id.btn_verify_panel, "field 'mBtnVerifyPanel' and method 'onClick'");
    target.mBtnVerifyPanel = view;
    btnVerifyPanelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_re_send, "field 'mReSend' and method 'onClick'");
    // Found as a plain View for the listener, then cast to TextView for the field. If the view is
    // of another type, the cast fails with an error naming mReSend.
    target.mReSend = Utils.castView(view, R.id.tv_re_send, "field 'mReSend'", TextView.class);
    reSendView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    target.mBtnVerifyView = Utils.findRequiredViewAsType(source, R.id.btn_verify, "field 'mBtnVerifyView'", TextView.class);
  }

  @Override
  public void unbind() {
    VerifyEmailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPinEntryView = null;
    target.mBtnVerifyPanel = null;
    target.mReSend = null;
    target.mProgressBar = null;
    target.mBtnVerifyView = null;

    btnVerifyPanelView.setOnClickListener(null);
    btnVerifyPanelView = null;
    reSendView.setOnClickListener(null);
    reSendView = null;
  }
}
