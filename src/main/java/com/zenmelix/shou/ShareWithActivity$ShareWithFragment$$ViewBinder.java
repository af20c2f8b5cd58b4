/*
 * Copies three ShareWithItem views from the inflated layout into the share fragment's fields,
 * failing through the finder when one is absent, and clears those fields again on unbind.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import io.vec.util.widget.ShareWithItem;

import tv.shou.android.R;

public class ShareWithActivity$ShareWithFragment$$ViewBinder<T extends ShareWithActivity.ShareWithFragment>
    implements ButterKnife.ViewBinder<T> {
  /**
   * Each field takes two steps: findRequiredView locates the id in source, then castView casts it
   * to ShareWithItem; the quoted text names the field in any error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.share_public, "field 'mSharePublic'");
    target.mSharePublic = (ShareWithItem) finder.castView(view, R.id.share_public, "field 'mSharePublic'");
    view = (View) finder.findRequiredView(source, R.id.share_me, "field 'mShareMe'");
    target.mShareMe = (ShareWithItem) finder.castView(view, R.id.share_me, "field 'mShareMe'");
    view = (View) finder.findRequiredView(source, R.id.share_friends, "field 'mShareFriends'");
    target.mShareFriends = (ShareWithItem) finder.castView(view, R.id.share_friends, "field 'mShareFriends'");
  }

  @Override public void unbind(T target) {
    target.mSharePublic = null;
    target.mShareMe = null;
    target.mShareFriends = null;
  }
}
