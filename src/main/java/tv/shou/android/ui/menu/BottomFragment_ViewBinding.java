/*
 * Connects BottomFragment's annotated view fields to views in the inflated layout and routes
 * avatar taps to clickAvatar through a debouncing listener. unbind clears those fields and
 * detaches the avatar listener, and a second call throws.
 */
package tv.shou.android.ui.menu;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.ExpandTextView;
import tv.shou.android.widget.FollowButton;

public class BottomFragment_ViewBinding implements Unbinder {
  private BottomFragment target;

  private View avatarView;

  /**
   * Each required lookup throws if its id is missing from source; the field name is included in
   * the message.
   */
  public BottomFragment_ViewBinding(final BottomFragment target, View source) {
    this.target = target;

    View view;
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mUserNameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'mUserNameView'", TextView.class);
    target.mDisplayNameView = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'mDisplayNameView'", TextView.class);
    target.mBiographyView = Utils.findRequiredViewAsType(source, R.id.biography, "field 'mBiographyView'", ExpandTextView.class);
    target.mFollowButton = Utils.findRequiredViewAsType(source, R.id.profile_follow_btn, "field 'mFollowButton'", FollowButton.class);
    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", ListView.class);
    // The avatar view serves as both a field and a click target, so it is looked up once and kept
    // in avatarView for unbind to detach its listener.
    view = Utils.findRequiredView(source, R.id.avatar, "field 'mAvatarView' and method 'clickAvatar'");
    target.mAvatarView = Utils.castView(view, R.id.avatar, "field 'mAvatarView'", SimpleDraweeView.class);
    avatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAvatar();
      }
    });
    target.mBlurView = Utils.findRequiredView(source, R.id.blur, "field 'mBlurView'");
  }

  @Override
  public void unbind() {
    BottomFragment target = this.target;
    // target is nulled first, so calling unbind twice throws instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoading = null;
    target.mUserNameView = null;
    target.mDisplayNameView = null;
    target.mBiographyView = null;
    target.mFollowButton = null;
    target.mListView = null;
    target.mAvatarView = null;
    target.mBlurView = null;

    avatarView.setOnClickListener(null);
    avatarView = null;
  }
}
