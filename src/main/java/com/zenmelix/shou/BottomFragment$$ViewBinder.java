/*
 * Binds BottomFragment's seven view fields to views in the source layout by id, and clears them
 * again. bind looks up each id with findRequiredView, passing a description that names the field,
 * and castView converts the result to the field's declared type. unbind sets every field back to
 * null so that the fragment no longer holds the views.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import io.vec.util.widget.FollowButton;

import tv.shou.android.R;

public class BottomFragment$$ViewBinder<T extends BottomFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so the layout must contain all seven ids, including the framework's
   * android.R.id.list for the action list.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // mLoading is declared as a plain View, so it needs no cast.
    target.mLoading = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mUserNameView = finder.castView(finder.findRequiredView(source, R.id.username, "field 'mUserNameView'"), R.id.username, "field 'mUserNameView'");
    target.mDisplayNameView = finder.castView(finder.findRequiredView(source, R.id.display_name, "field 'mDisplayNameView'"), R.id.display_name, "field 'mDisplayNameView'");
    target.mBiographyView = finder.castView(finder.findRequiredView(source, R.id.biography, "field 'mBiographyView'"), R.id.biography, "field 'mBiographyView'");
    target.mFollowButton = finder.castView(finder.findRequiredView(source, R.id.profile_follow_btn, "field 'mFollowButton'"), R.id.profile_follow_btn, "field 'mFollowButton'");
    target.mListView = finder.castView(finder.findRequiredView(source, android.R.id.list, "field 'mListView'"), android.R.id.list, "field 'mListView'");
    target.mAvatarView = finder.castView(finder.findRequiredView(source, R.id.avatar, "field 'mAvatarView'"), R.id.avatar, "field 'mAvatarView'");
  }

  /**
   * Called when the fragment lets go of its layout, so the views are not kept alive through these
   * fields.
   */
  @Override public void unbind(T target) {
    target.mLoading = null;
    target.mUserNameView = null;
    target.mDisplayNameView = null;
    target.mBiographyView = null;
    target.mFollowButton = null;
    target.mListView = null;
    target.mAvatarView = null;
  }
}
