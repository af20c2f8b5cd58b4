/*
 * Binds FindFriendsFragment's message, follow-all and top-info views on top of what
 * BaseListFragment_ViewBinding binds, and sends follow-all taps to followAll. The constructor
 * calls super first, so the base fields are bound before this class's fields. unbind clears this
 * class's fields and listener and then calls super.unbind, undoing the work in reverse order.
 */
package tv.shou.android.ui.follow;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.base.BaseListFragment_ViewBinding;

public class FindFriendsFragment_ViewBinding extends BaseListFragment_ViewBinding {
  private FindFriendsFragment target;

  /**
   * The clicked view is kept so unbind can detach its listener.
   */
  private View followAllView;

  public FindFriendsFragment_ViewBinding(final FindFriendsFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", TextView.class);
    // One view carries both the field and the followAll click handler.
    view = Utils.findRequiredView(source, R.id.follow_all_friends, "field 'mFollowFriends' and method 'followAll'");
    target.mFollowFriends = Utils.castView(view, R.id.follow_all_friends, "field 'mFollowFriends'", TextView.class);
    followAllView = view;
    // A debounced listener drops rapid repeat taps, so a quick double tap does not run followAll
    // twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.followAll(view);
        }
      });
    target.mTopInfo = Utils.findRequiredViewAsType(source, R.id.top_info, "field 'mTopInfo'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FindFriendsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any second unbind throw at the check above.
    this.target = null;

    target.mMessage = null;
    target.mFollowFriends = null;
    target.mTopInfo = null;

    // Removing the listener drops the anonymous listener, which refers to the fragment.
    followAllView.setOnClickListener(null);
    followAllView = null;

    super.unbind();
  }
}
