/*
 * Fills the five view fields of SignUpEditFragment from their layout ids in bind and clears them
 * in unbind. The field names and types here must match the fragment's @Bind fields, which is why
 * those fields are not private.
 */
package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class SignUpEditFragment$$ViewBinder<T extends SignUpEditFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is found first and then cast to the field's type. findRequiredView fails when the
   * id is absent from the source, and the quoted field name is only used in that failure's
   * message.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.account_username, "field 'usernameView'");
    target.usernameView = finder.castView(view, R.id.account_username, "field 'usernameView'");
    view = finder.findRequiredView(source, R.id.account_name, "field 'displayNameView'");
    target.displayNameView = finder.castView(view, R.id.account_name, "field 'displayNameView'");
    view = finder.findRequiredView(source, R.id.account_biography, "field 'biographyView'");
    target.biographyView = finder.castView(view, R.id.account_biography, "field 'biographyView'");
    view = finder.findRequiredView(source, R.id.account_avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, R.id.account_avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, R.id.account_text_username, "field 'textViewUserName'");
    target.textViewUserName = finder.castView(view, R.id.account_text_username, "field 'textViewUserName'");
  }

  /**
   * Sets every bound field back to null so the fragment keeps no references to views that have
   * been torn down.
   */
  @Override public void unbind(T target) {
    target.usernameView = null;
    target.displayNameView = null;
    target.biographyView = null;
    target.avatarView = null;
    target.textViewUserName = null;
  }
}
