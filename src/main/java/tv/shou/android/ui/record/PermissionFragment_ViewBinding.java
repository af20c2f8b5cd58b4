/*
 * Connects PermissionFragment's view fields to the inflated layout and clears them again. The
 * constructor looks up each view by id and type and fails when a required view is missing or has
 * another type. unbind nulls the same fields, so the fragment holds no views afterwards.
 */
package tv.shou.android.ui.record;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class PermissionFragment_ViewBinding implements Unbinder {
  private PermissionFragment target;

  public PermissionFragment_ViewBinding(PermissionFragment target, View source) {
    this.target = target;

    target.mCancelButton = Utils.findRequiredViewAsType(source, R.id.bn_cancel, "field 'mCancelButton'", TextView.class);
    target.mConfirmButton = Utils.findRequiredViewAsType(source, R.id.bn_confirm, "field 'mConfirmButton'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'mTitle'", TextView.class);
    target.mIcon = Utils.findRequiredViewAsType(source, android.R.id.icon, "field 'mIcon'", ImageView.class);
    target.mContent = Utils.findRequiredViewAsType(source, android.R.id.content, "field 'mContent'", TextView.class);
  }

  @Override
  public void unbind() {
    PermissionFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCancelButton = null;
    target.mConfirmButton = null;
    target.mListView = null;
    target.mTitle = null;
    target.mIcon = null;
    target.mContent = null;
  }
}
