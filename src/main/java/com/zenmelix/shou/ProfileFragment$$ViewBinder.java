/*
 * Binds ProfileFragment's sixteen view fields from an inflated layout and attaches click handlers
 * that forward taps on twelve of them to the fragment's methods. Each field is looked up by id,
 * cast to its declared type and stored on the target; where a method is named, the same view then
 * gets a listener that calls it. unbind clears the same sixteen fields.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.shou.android.R;

public class ProfileFragment$$ViewBinder<T extends ProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One View variable is reused for every lookup; each click listener captures the final target,
    // not this variable, so reassigning it does not change which method a listener runs.
    View view;
    // findRequiredView fails with this description when the id is missing; the text names both the
    // field and the click method, so the error shows which binding broke.
    view = finder.findRequiredView(source, R.id.time, "field 'mTime' and method 'onTime'");
    target.mTime = finder.castView(view, R.id.time, "field 'mTime'");
    // Butter Knife's DebouncingOnClickListener ignores clicks that follow an accepted click too
    // closely, so a quick double tap runs onTime once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTime();
      }
    });
    view = finder.findRequiredView(source, R.id.views, "field 'mViews' and method 'onView'");
    target.mViews = finder.castView(view, R.id.views, "field 'mViews'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onView();
      }
    });
    view = finder.findRequiredView(source, R.id.likes, "field 'mLikes' and method 'onLike'");
    target.mLikes = finder.castView(view, R.id.likes, "field 'mLikes'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLike();
      }
    });
    view = finder.findRequiredView(source, R.id.shoucash, "field 'mShouCash' and method 'onCash'");
    target.mShouCash = finder.castView(view, R.id.shoucash, "field 'mShouCash'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCash();
      }
    });
    view = finder.findRequiredView(source, R.id.broadcast, "field 'mBroadcast' and method 'onBroadcast'");
    target.mBroadcast = finder.castView(view, R.id.broadcast, "field 'mBroadcast'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBroadcast();
      }
    });
    view = finder.findRequiredView(source, R.id.game, "field 'mGame' and method 'onGame'");
    target.mGame = finder.castView(view, R.id.game, "field 'mGame'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGame();
      }
    });
    view = finder.findRequiredView(source, R.id.profile, "field 'mProfile' and method 'onProfile'");
    target.mProfile = finder.castView(view, R.id.profile, "field 'mProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProfile();
      }
    });
    view = finder.findRequiredView(source, R.id.moderators, "field 'mModerators' and method 'onModerators'");
    target.mModerators = finder.castView(view, R.id.moderators, "field 'mModerators'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onModerators();
      }
    });
    view = finder.findRequiredView(source, R.id.mutedusers, "field 'mMutedusers' and method 'onMuted'");
    target.mMutedusers = finder.castView(view, R.id.mutedusers, "field 'mMutedusers'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuted();
      }
    });
    view = finder.findRequiredView(source, R.id.logout, "field 'mLogout' and method 'onLogout'");
    target.mLogout = finder.castView(view, R.id.logout, "field 'mLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLogout();
      }
    });
    // biography and broth_day are bound as fields only and get no click handler.
    view = finder.findRequiredView(source, R.id.biography, "field 'mBiography'");
    target.mBiography = finder.castView(view, R.id.biography, "field 'mBiography'");
    // The follower and following handlers are named after their fields, followers and following,
    // rather than with an on prefix.
    view = finder.findRequiredView(source, R.id.followers, "field 'mFollowers' and method 'followers'");
    target.mFollowers = finder.castView(view, R.id.followers, "field 'mFollowers'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.followers();
      }
    });
    view = finder.findRequiredView(source, R.id.following, "field 'mFollowing' and method 'following'");
    target.mFollowing = finder.castView(view, R.id.following, "field 'mFollowing'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.following();
      }
    });
    view = finder.findRequiredView(source, R.id.broth_day, "field 'mBroth'");
    target.mBroth = finder.castView(view, R.id.broth_day, "field 'mBroth'");
    // layout and manageLayout are declared as plain View, so the found view is stored directly
    // with no cast; the fragment only toggles their visibility.
    view = finder.findRequiredView(source, R.id.profile_layout, "field 'layout'");
    target.layout = view;
    view = finder.findRequiredView(source, R.id.profile_manage_layout, "field 'manageLayout'");
    target.manageLayout = view;
  }

  /**
   * Only the field references are cleared; the debouncing listeners stay on the views and still
   * hold the target until the views themselves are released.
   */
  @Override
  public void unbind(T target) {
    target.mTime = null;
    target.mViews = null;
    target.mLikes = null;
    target.mShouCash = null;
    target.mBroadcast = null;
    target.mGame = null;
    target.mProfile = null;
    target.mModerators = null;
    target.mMutedusers = null;
    target.mLogout = null;
    target.mBiography = null;
    target.mFollowers = null;
    target.mFollowing = null;
    target.mBroth = null;
    target.layout = null;
    target.manageLayout = null;
  }
}
