/*
 * Wires the views of an AccountEditFragment layout into that fragment's fields and releases them
 * again. bind looks up each id in the given source through the finder, which fails on any id it
 * cannot find, and casts the found view to the field's type. unbind sets the same nine fields back
 * to null.
 */
package com.zenmelix.shou.route.user;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

public class AccountEditFragment$$ViewBinder<T extends com.zenmelix.shou.route.user.AccountEditFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_username, "field 'usernameView'");
    target.usernameView = finder.castView(view, tv.shou.android.R.id.account_username, "field 'usernameView'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_name, "field 'displayNameView'");
    target.displayNameView = finder.castView(view, tv.shou.android.R.id.account_name, "field 'displayNameView'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_biography, "field 'biographyView'");
    target.biographyView = finder.castView(view, tv.shou.android.R.id.account_biography, "field 'biographyView'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, tv.shou.android.R.id.account_avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_avatar_click, "field 'avatarViewClick'");
    target.avatarViewClick = finder.castView(view, tv.shou.android.R.id.account_avatar_click, "field 'avatarViewClick'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_cover, "field 'coverView'");
    target.coverView = finder.castView(view, tv.shou.android.R.id.account_cover, "field 'coverView'");
    // coverViewClick is declared as a plain View, so the found view is stored without a cast.
    view = finder.findRequiredView(source, tv.shou.android.R.id.account_cover_click, "field 'coverViewClick'");
    target.coverViewClick = view;
    view = finder.findRequiredView(source, tv.shou.android.R.id.archive_casts, "field 'archiveView'");
    target.archiveView = finder.castView(view, tv.shou.android.R.id.archive_casts, "field 'archiveView'");
    view = finder.findRequiredView(source, tv.shou.android.R.id.cover_layout, "field 'coverLayout'");
    target.coverLayout = finder.castView(view, tv.shou.android.R.id.cover_layout, "field 'coverLayout'");
  }

  /**
   * After this runs, all nine fields are null, so fragment code that touches them must run only
   * between bind and unbind.
   */
  @Override public void unbind(T target) {
    target.usernameView = null;
    target.displayNameView = null;
    target.biographyView = null;
    target.avatarView = null;
    target.avatarViewClick = null;
    target.coverView = null;
    target.coverViewClick = null;
    target.archiveView = null;
    target.coverLayout = null;
  }
}
