/*
 * Binds a MomentFragment's pager, loading view and menu view to its layout, and routes clicks on
 * the menu and close views to showMenu and close. Both clicked views are kept in fields so unbind
 * can detach their listeners after clearing the fragment's fields.
 */
package tv.shou.android.ui.moment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import tv.shou.android.R;

public class MomentActivity$MomentFragment_ViewBinding implements Unbinder {
  private MomentActivity.MomentFragment target;

  private View menuView;

  private View closeView;

  public MomentActivity$MomentFragment_ViewBinding(final MomentActivity.MomentFragment target,
      View source) {
    this.target = target;

    View view;
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", RecyclerViewPager.class);
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
    view = Utils.findRequiredView(source, R.id.menu, "field 'mMenuView' and method 'showMenu'");
    target.mMenuView = view;
    menuView = view;
    // DebouncingOnClickListener forwards to doClick but filters rapid repeated clicks, so a quick
    // double tap calls showMenu once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showMenu();
      }
    });
    // The close view has no fragment field, so closeView is the only reference unbind can use to
    // remove its listener.
    view = Utils.findRequiredView(source, R.id.close, "method 'close'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    MomentActivity.MomentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mLoading = null;
    target.mMenuView = null;

    menuView.setOnClickListener(null);
    menuView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
