/*
 * Connects ScreenActivity's seven view fields to the views in its layout and clears them again.
 * bind looks up each view by its resource id through the finder and fails with the quoted field
 * description if a required view is absent. It then casts the view to the field's type. unbind
 * sets the same seven fields back to null.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class ScreenActivity$$ViewBinder<T extends ScreenActivity>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screen_layout, "field 'mScreenLayout'");
    target.mScreenLayout = finder.castView(view, R.id.screen_layout, "field 'mScreenLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.floatingActionMenu, "field 'mFloatingActionMenu'");
    target.mFloatingActionMenu =
        finder.castView(view, R.id.floatingActionMenu, "field 'mFloatingActionMenu'");
    view = finder.findRequiredView(source, R.id.fab_mirror, "field 'mFabMirror'");
    target.mFabMirror = finder.castView(view, R.id.fab_mirror, "field 'mFabMirror'");
    view = finder.findRequiredView(source, R.id.fab_record, "field 'mFabRecord'");
    target.mFabRecord = finder.castView(view, R.id.fab_record, "field 'mFabRecord'");
    view = finder.findRequiredView(source, R.id.fab_broadcast, "field 'mFabBroadcast'");
    target.mFabBroadcast = finder.castView(view, R.id.fab_broadcast, "field 'mFabBroadcast'");
  }

  /**
   * Drops every view reference that bind set, so the activity stops holding its views after
   * teardown. The field list here must stay in step with bind.
   */
  @Override public void unbind(T target) {
    target.mScreenLayout = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mFloatingActionMenu = null;
    target.mFabMirror = null;
    target.mFabRecord = null;
    target.mFabBroadcast = null;
  }
}
