/*
 * Connects ProfileActivity's view fields to the views in its layout and releases them again. bind
 * looks up thirteen views by id in the given source through the Butter Knife finder and stores
 * each one in the matching field of the target. It casts a view wherever the field's type is
 * narrower than View. unbind sets the same thirteen fields back to null, so the two methods must
 * always list the same fields.
 */
package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

// Generated code from Butter Knife. Do not modify!
public class ProfileActivity$$ViewBinder<T extends ProfileActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout that lacks any of these ids makes bind fail. The quoted
   * field name only describes the missing or mistyped field in that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mRoot'");
    // mRoot, mMsgContainer, mLoading and mErrorContainer are plain View fields, so the found view
    // is assigned without a cast.
    target.mRoot = view;
    view = finder.findRequiredView(source, R.id.msg_container, "field 'mMsgContainer'");
    target.mMsgContainer = view;
    view = finder.findRequiredView(source, android.R.id.icon, "field 'mIcon'");
    // castView converts the found view to the field's declared type, here BezelImageView; a view
    // of any other type fails with the same field description.
    target.mIcon = finder.castView(view, android.R.id.icon, "field 'mIcon'");
    view = finder.findRequiredView(source, android.R.id.title, "field 'mDisplayName'");
    target.mDisplayName = finder.castView(view, android.R.id.title, "field 'mDisplayName'");
    view = finder.findRequiredView(source, R.id.display_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.display_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.player, "field 'mPlayerLayout'");
    target.mPlayerLayout = finder.castView(view, R.id.player, "field 'mPlayerLayout'");
    view = finder.findRequiredView(source, R.id.profile_follow_btn, "field 'mFollowButton'");
    target.mFollowButton = finder.castView(view, R.id.profile_follow_btn, "field 'mFollowButton'");
    view = finder.findRequiredView(source, R.id.forum, "field 'mForum'");
    target.mForum = finder.castView(view, R.id.forum, "field 'mForum'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = view;
    view = finder.findRequiredView(source, R.id.edit_profile_btn, "field 'mEditBn'");
    target.mEditBn = finder.castView(view, R.id.edit_profile_btn, "field 'mEditBn'");
    view = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    target.mErrorContainer = view;
    view = finder.findRequiredView(source, R.id.retry_btn, "field 'mRetry'");
    target.mRetry = finder.castView(view, R.id.retry_btn, "field 'mRetry'");
  }

  /**
   * Clears every field that bind set, so the target keeps no references to the layout's views.
   */
  @Override public void unbind(T target) {
    target.mRoot = null;
    target.mMsgContainer = null;
    target.mIcon = null;
    target.mDisplayName = null;
    target.mUserName = null;
    target.mPlayerLayout = null;
    target.mFollowButton = null;
    target.mForum = null;
    target.mViewPager = null;
    target.mLoading = null;
    target.mEditBn = null;
    target.mErrorContainer = null;
    target.mRetry = null;
  }
}
