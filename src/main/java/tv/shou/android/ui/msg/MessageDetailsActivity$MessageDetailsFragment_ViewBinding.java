/*
 * Attaches the conversation fragment's text field and send button to views in its inflated layout,
 * and detaches them again. The constructor lets the base list binding attach its views first, then
 * looks up both views by id and fails on a missing or mistyped view. unbind clears these fields
 * before the base ones and throws if it is called twice.
 */
package tv.shou.android.ui.msg;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.base.BaseListFragment_ViewBinding;

public class MessageDetailsActivity$MessageDetailsFragment_ViewBinding extends BaseListFragment_ViewBinding {
  private MessageDetailsActivity.MessageDetailsFragment target;

  public MessageDetailsActivity$MessageDetailsFragment_ViewBinding(MessageDetailsActivity.MessageDetailsFragment target,
      View source) {
    super(target, source);
    this.target = target;

    target.mSendText = Utils.findRequiredViewAsType(source, R.id.msg_text, "field 'mSendText'", EditText.class);
    target.mSendBtn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendBtn'", ImageButton.class);
  }

  @Override
  public void unbind() {
    MessageDetailsActivity.MessageDetailsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSendText = null;
    target.mSendBtn = null;

    super.unbind();
  }
}
