package com.zenmelix.shou.route.user;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class FindFriendsFragment$$ViewBinder<T extends com.zenmelix.shou.route.user.FindFriendsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, tv.shou.android.R.id.message, "field 'mMessage'");
    target.mMessage = finder.castView(view, tv.shou.android.R.id.message, "field 'mMessage'");
    // One view carries both the field and the followAll click handler.
    view = finder.findRequiredView(source, tv.shou.android.R.id.follow_all_friends, "field 'mFollowFriends' and method 'followAll'");
    target.mFollowFriends = finder.castView(view, tv.shou.android.R.id.follow_all_friends, "field 'mFollowFriends'");
    // A debounced listener drops rapid repeat taps, so a quick double tap does not run followAll
    // twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.followAll(view);
        }
      });
    view = finder.findRequiredView(source, tv.shou.android.R.id.top_info, "field 'mTopInfo'");
    target.mTopInfo = finder.castView(view, tv.shou.android.R.id.top_info, "field 'mTopInfo'");
  }

  /**
   * Only the fields are nulled here. The click listener stays on the view.
   */
  @Override public void unbind(T target) {
    target.mMessage = null;
    target.mFollowFriends = null;
    target.mTopInfo = null;
  }
}
