/*
 * Binds NoPermissionFragment's title and link views by id and routes link clicks to linkClick. The
 * routing goes through ButterKnife's debouncing listener, which drops clicks arriving in quick
 * succession. unbind removes the link's listener, nulls both fields and throws if called again.
 */
package tv.shou.android.ui.record;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class NoPermissionFragment_ViewBinding implements Unbinder {
  private NoPermissionFragment target;

  /**
   * Kept only so that unbind can detach the click listener set in the constructor.
   */
  private View linkView;

  public NoPermissionFragment_ViewBinding(final NoPermissionFragment target, View source) {
    this.target = target;

    View view;
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.link, "field 'mLinkView' and method 'linkClick'");
    target.mLinkView = Utils.castView(view, R.id.link, "field 'mLinkView'", TextView.class);
    linkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.linkClick();
      }
    });
  }

  @Override
  public void unbind() {
    NoPermissionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mLinkView = null;

    linkView.setOnClickListener(null);
    linkView = null;
  }
}
