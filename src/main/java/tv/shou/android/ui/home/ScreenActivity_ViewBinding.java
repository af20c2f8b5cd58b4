/*
 * Assigns the four `ScreenActivity` view fields from the inflated layout by id, and `unbind` sets
 * them back to null.
 */
package tv.shou.android.ui.home;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.FloatingActionMenu;

public class ScreenActivity_ViewBinding implements Unbinder {
  private ScreenActivity target;

  public ScreenActivity_ViewBinding(ScreenActivity target, View source) {
    this.target = target;

    // Each required lookup throws when the id is missing or the view has the wrong type, naming
    // the field in the error.
    target.mScreenLayout = Utils.findRequiredView(source, R.id.screen_layout, "field 'mScreenLayout'");
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mFloatingActionMenu = Utils.findRequiredViewAsType(source, R.id.floating_action_menu, "field 'mFloatingActionMenu'", FloatingActionMenu.class);
  }

  @Override
  public void unbind() {
    ScreenActivity target = this.target;
    // Calling `unbind` a second time throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScreenLayout = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mFloatingActionMenu = null;
  }
}
