package com.zenmelix.shou.route.app;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

/**
 * findRequiredView throws if any of these ids is missing from the layout, so every bound field is
 * non-null after bind.
 */
public class AppActivity$$ViewBinder<T extends AppActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.header, "field 'mHeaderView'");
    // The header is used as a plain View, so no cast is needed.
    target.mHeaderView = view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.app_thumbnail, "field 'mThumbnailView'");
    target.mThumbnailView = finder.castView(view, R.id.app_thumbnail, "field 'mThumbnailView'");
    view = finder.findRequiredView(source, R.id.app_icon, "field 'mIconView'");
    target.mIconView = finder.castView(view, R.id.app_icon, "field 'mIconView'");
    view = finder.findRequiredView(source, R.id.app_name, "field 'mAppNameView'");
    target.mAppNameView = finder.castView(view, R.id.app_name, "field 'mAppNameView'");
    view = finder.findRequiredView(source, R.id.app_action, "field 'mActionBtn'");
    target.mActionBtn = finder.castView(view, R.id.app_action, "field 'mActionBtn'");
  }

  /**
   * Clears every bound view so the activity keeps no view references after unbinding. Fields used
   * after this point are null.
   */
  @Override public void unbind(T target) {
    target.mTabs = null;
    target.mPager = null;
    target.mHeaderView = null;
    target.mToolbar = null;
    target.mThumbnailView = null;
    target.mIconView = null;
    target.mAppNameView = null;
    target.mActionBtn = null;
  }
}
