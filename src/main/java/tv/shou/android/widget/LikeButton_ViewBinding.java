/*
 * Binds LikeButton's two image fields to the like and unlike views in the given root, and the
 * library lookup fails if either view is missing or is not an ImageView. unbind nulls both fields
 * and throws if it is called a second time.
 */
package tv.shou.android.widget;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class LikeButton_ViewBinding implements Unbinder {
  private LikeButton target;

  public LikeButton_ViewBinding(LikeButton target, View source) {
    this.target = target;

    target.likeIv = Utils.findRequiredViewAsType(source, R.id.like, "field 'likeIv'", ImageView.class);
    target.unlikeIv = Utils.findRequiredViewAsType(source, R.id.unlike, "field 'unlikeIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    LikeButton target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.likeIv = null;
    target.unlikeIv = null;
  }
}
