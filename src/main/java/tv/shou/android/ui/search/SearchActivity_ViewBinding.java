/*
 * Binds SearchActivity's tab strip and pager fields to their views by id, and clears both fields
 * on unbind.
 */
package tv.shou.android.ui.search;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.PagerSlidingTabStrip;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity activity;

  public SearchActivity_ViewBinding(SearchActivity activity, View view) {
    this.activity = activity;

    // The quoted field name appears in the error raised when the view is missing or of the wrong
    // type.
    activity.mTabs = Utils.findRequiredViewAsType(view, R.id.search_tabs, "field 'mTabs'", PagerSlidingTabStrip.class);
    activity.mPager = Utils.findRequiredViewAsType(view, R.id.search_pager, "field 'mPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SearchActivity activity = this.activity;
    // The activity reference is cleared on the first unbind, so a second call throws.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    activity.mTabs = null;
    activity.mPager = null;
  }
}
