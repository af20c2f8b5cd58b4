/*
 * Copies the six permission-dialog views out of an inflated layout into PermissionFragment's
 * fields, and clears those fields again on unbind; Butter Knife calls bind when the fragment binds
 * its view.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class PermissionFragment$$ViewBinder<T extends PermissionFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when an id is absent, so the layout
    // must hold all six ids, including the three platform ids title, icon and content.
    view = finder.findRequiredView(source, R.id.bn_cancel, "field 'mCancelButton'");
    target.mCancelButton = finder.castView(view, R.id.bn_cancel, "field 'mCancelButton'");
    view = finder.findRequiredView(source, R.id.bn_confirm, "field 'mConfirmButton'");
    target.mConfirmButton = finder.castView(view, R.id.bn_confirm, "field 'mConfirmButton'");
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    view = finder.findRequiredView(source, android.R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, android.R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, android.R.id.icon, "field 'mIcon'");
    target.mIcon = finder.castView(view, android.R.id.icon, "field 'mIcon'");
    view = finder.findRequiredView(source, android.R.id.content, "field 'mContent'");
    target.mContent = finder.castView(view, android.R.id.content, "field 'mContent'");
  }

  @Override
  public void unbind(T target) {
    // Only the field references are dropped; listeners the fragment set on these views stay
    // attached to them.
    target.mCancelButton = null;
    target.mConfirmButton = null;
    target.mListView = null;
    target.mTitle = null;
    target.mIcon = null;
    target.mContent = null;
  }
}
