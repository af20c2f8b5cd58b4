/*
 * Binds MsgView's fields to views found by id in the source view and hooks the close view's click
 * to MsgView.colse. Each lookup fails at bind time if the view is missing or of the wrong type.
 * unbind nulls those fields and detaches the click listener.
 */
package tv.shou.android.ui.home.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class MsgView_ViewBinding implements Unbinder {
  private MsgView target;

  private View closeView;

  public MsgView_ViewBinding(MsgView target, View source) {
    this.target = target;

    target.mMsgListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mMsgListView'", RecyclerView.class);
    target.mSendText = Utils.findRequiredViewAsType(source, R.id.msg_text, "field 'mSendText'", EditText.class);
    target.mSendButton = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendButton'", ImageButton.class);
    target.mProgress = Utils.findRequiredView(source, android.R.id.progress, "field 'mProgress'");
    View view = Utils.findRequiredView(source, R.id.close, "field 'mClose' and method 'colse'");
    target.mClose = view;
    closeView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so close is forwarded
    // once per burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.colse(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    MsgView target = this.target;
    // target is cleared first, so a second unbind finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMsgListView = null;
    target.mSendText = null;
    target.mSendButton = null;
    target.mProgress = null;
    target.mClose = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
