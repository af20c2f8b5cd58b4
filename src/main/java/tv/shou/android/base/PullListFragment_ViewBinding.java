/*
 * Extends the base list binding with the swipe layout, looked up as optional so that layouts
 * without it leave the field null, which PullListFragment checks before use. unbind clears its own
 * field and then lets the base class clear the rest.
 */
package tv.shou.android.base;

import android.view.View;

import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.MultiSwipeRefreshLayout;

public class PullListFragment_ViewBinding extends BaseListFragment_ViewBinding {
  private PullListFragment target;

  public PullListFragment_ViewBinding(PullListFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mSwipeRefreshLayout = Utils.findOptionalViewAsType(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'", MultiSwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    PullListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;

    super.unbind();
  }
}
