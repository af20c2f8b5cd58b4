/*
 * Assigns the four `RatingFragment` view fields from the inflated layout by id, and `unbind` sets
 * them back to null.
 */
package tv.shou.android.ui.home;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class RatingFragment_ViewBinding implements Unbinder {
  private RatingFragment target;

  public RatingFragment_ViewBinding(RatingFragment target, View source) {
    this.target = target;

    // Each required lookup throws when the id is missing or the view has the wrong type; the
    // quoted field name appears in that error.
    target.mRatingBar = Utils.findRequiredViewAsType(source, R.id.ratingBar, "field 'mRatingBar'", RatingBar.class);
    target.mContent = Utils.findRequiredViewAsType(source, android.R.id.content, "field 'mContent'", TextView.class);
    target.mConfirm = Utils.findRequiredView(source, R.id.bn_confirm, "field 'mConfirm'");
    target.mInterested = Utils.findRequiredView(source, R.id.bn_interested, "field 'mInterested'");
  }

  @Override
  public void unbind() {
    RatingFragment target = this.target;
    // A second `unbind` throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRatingBar = null;
    target.mContent = null;
    target.mConfirm = null;
    target.mInterested = null;
  }
}
