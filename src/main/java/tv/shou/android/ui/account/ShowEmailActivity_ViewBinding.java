/*
 * Connects ShowEmailActivity to its layout by looking up the content container, the progress
 * overlay and the progress text by id, and clears those fields on unbind.
 */
package tv.shou.android.ui.account;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class ShowEmailActivity_ViewBinding implements Unbinder {
  private ShowEmailActivity target;

  public ShowEmailActivity_ViewBinding(ShowEmailActivity target, View source) {
    this.target = target;

    target.mContentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'mContentContainer'", FrameLayout.class);
    // Kept as a plain View, so no type check is made for the overlay.
    target.mProgressContainer = Utils.findRequiredView(source, R.id.progress_container, "field 'mProgressContainer'");
    target.mProgressText = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'mProgressText'", TextView.class);
  }

  @Override
  public void unbind() {
    ShowEmailActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentContainer = null;
    target.mProgressContainer = null;
    target.mProgressText = null;
  }
}
