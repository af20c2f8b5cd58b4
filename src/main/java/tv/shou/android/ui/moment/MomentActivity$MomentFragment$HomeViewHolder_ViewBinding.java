/*
 * Connects each view field of a MomentFragment page holder to its view in the page layout, and
 * later disconnects them. The constructor looks up sixteen ids under source with Butter Knife's
 * Utils and casts where the field has a narrower type. It keeps the holder so unbind can null the
 * same fields.
 */
package tv.shou.android.ui.moment;

import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.DoubleTapFrameLayout;
import tv.shou.android.widget.LikeButton;

public class MomentActivity$MomentFragment$HomeViewHolder_ViewBinding implements Unbinder {
  /**
   * Set from construction until the first unbind. Null afterwards, which marks the bindings as
   * cleared.
   */
  private MomentActivity.MomentFragment.HomeViewHolder target;

  public MomentActivity$MomentFragment$HomeViewHolder_ViewBinding(
      MomentActivity.MomentFragment.HomeViewHolder target, View source) {
    this.target = target;

    // Each required lookup throws if the id is missing under source, and the quoted text names the
    // field in that error. The AsType variants also cast, so a layout view of the wrong class
    // fails here instead of at first use.
    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.item_layout, "field 'itemLayout'", DoubleTapFrameLayout.class);
    target.snapshotIv = Utils.findRequiredViewAsType(source, R.id.snapshot, "field 'snapshotIv'", SimpleDraweeView.class);
    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarIv'", SimpleDraweeView.class);
    target.userNameTv = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userNameTv'", TextView.class);
    target.bgIv = Utils.findRequiredViewAsType(source, R.id.bg, "field 'bgIv'", SimpleDraweeView.class);
    // These ids bind as plain View because the holder's fields are declared as View, so no cast is
    // needed.
    target.playerLayout = Utils.findRequiredView(source, R.id.playerLayout, "field 'playerLayout'");
    target.message = Utils.findRequiredView(source, R.id.message, "field 'message'");
    target.messageTv = Utils.findRequiredViewAsType(source, R.id.messageTv, "field 'messageTv'", TextView.class);
    target.share = Utils.findRequiredView(source, R.id.share, "field 'share'");
    target.shareTv = Utils.findRequiredViewAsType(source, R.id.shareTv, "field 'shareTv'", TextView.class);
    target.textureView = Utils.findRequiredViewAsType(source, R.id.texture, "field 'textureView'", TextureView.class);
    target.likeButton = Utils.findRequiredViewAsType(source, R.id.likeBn, "field 'likeButton'", LikeButton.class);
    target.likeTv = Utils.findRequiredViewAsType(source, R.id.likeTv, "field 'likeTv'", TextView.class);
    target.bottomPanel = Utils.findRequiredView(source, R.id.bottom_panel, "field 'bottomPanel'");
    target.live = Utils.findRequiredView(source, R.id.live, "field 'live'");
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
  }

  @Override
  public void unbind() {
    MomentActivity.MomentFragment.HomeViewHolder target = this.target;
    // A second unbind fails here instead of quietly clearing fields on a holder that was already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.snapshotIv = null;
    target.avatarIv = null;
    target.userNameTv = null;
    target.bgIv = null;
    target.playerLayout = null;
    target.message = null;
    target.messageTv = null;
    target.share = null;
    target.shareTv = null;
    target.textureView = null;
    target.likeButton = null;
    target.likeTv = null;
    target.bottomPanel = null;
    target.live = null;
    target.progress = null;
  }
}
