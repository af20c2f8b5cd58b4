/*
 * Generated view binding that assigns AppBottomFragment's view fields from an inflated root and
 * routes the cancel view's clicks to its cancel method. unbind undoes this once, clearing the
 * fields and the listener.
 */
package tv.shou.android.ui.menu;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;

public class AppBottomFragment_ViewBinding implements Unbinder {
  private AppBottomFragment target;

  /**
   * Kept so unbind can remove the click listener it sets.
   */
  private View cancelView;

  @UiThread
  public AppBottomFragment_ViewBinding(final AppBottomFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or has the wrong type, naming the field in the message.
    target.mAppName = Utils.findRequiredViewAsType(source, R.id.app_name, "field 'mAppName'", TextView.class);
    target.mAppIconView = Utils.findRequiredViewAsType(source, R.id.app_icon, "field 'mAppIconView'", SimpleDraweeView.class);
    target.mAppActionView = Utils.findRequiredViewAsType(source, R.id.app_action, "field 'mAppActionView'", Button.class);
    View view;
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancel'");
    cancelView = view;
    // Ignores clicks that come too quickly after a previous one, so cancel isn't called twice by a
    // double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AppBottomFragment target = this.target;
    // Clearing target first makes a second unbind call fail here instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppName = null;
    target.mAppIconView = null;
    target.mAppActionView = null;

    // Removes the listener so the view no longer holds the fragment.
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
