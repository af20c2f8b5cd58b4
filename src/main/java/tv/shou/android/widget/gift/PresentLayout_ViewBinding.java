/*
 * Binds a PresentLayout's gift layout and two-way progress bar from a source view; unbind nulls
 * both fields and the held target, so a second unbind throws.
 */
package tv.shou.android.widget.gift;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class PresentLayout_ViewBinding implements Unbinder {
  private PresentLayout target;

  public PresentLayout_ViewBinding(PresentLayout target, View source) {
    this.target = target;

    // The lookup throws if the id is missing or its view is not a GiftLayout; the quoted text
    // names the field in that error.
    target.mGiftLayout = Utils.findRequiredViewAsType(source, R.id.giftLayout, "field 'mGiftLayout'", GiftLayout.class);
    target.mTwoWayProgressBar = Utils.findRequiredViewAsType(source, R.id.two_progress, "field 'mTwoWayProgressBar'", TwoWayProgressBar.class);
  }

  @Override
  public void unbind() {
    PresentLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGiftLayout = null;
    target.mTwoWayProgressBar = null;
  }
}
