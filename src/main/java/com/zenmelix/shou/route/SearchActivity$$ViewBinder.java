/*
 * Fills a SearchActivity's tab strip and pager fields from the views with ids search_tabs and
 * search_pager, failing through the Finder when either view is absent.
 */
package com.zenmelix.shou.route;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class SearchActivity$$ViewBinder<T extends SearchActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_tabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.search_tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.search_pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.search_pager, "field 'mPager'");
  }

  /**
   * Nulling both fields drops the target's references to the bound views.
   */
  @Override public void unbind(T target) {
    target.mTabs = null;
    target.mPager = null;
  }
}
