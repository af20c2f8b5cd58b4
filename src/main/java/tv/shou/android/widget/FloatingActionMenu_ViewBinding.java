/*
 * Connects FloatingActionMenu's three button fields to the views with matching ids and sends each
 * view's clicks to the menu's onClick. The views are kept so unbind can detach their listeners and
 * clear the menu's fields, and unbind may run only once.
 */
package tv.shou.android.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class FloatingActionMenu_ViewBinding implements Unbinder {
  private FloatingActionMenu target;

  private View broadcastView;

  private View uploadView;

  private View messageView;

  public FloatingActionMenu_ViewBinding(FloatingActionMenu target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the text names the field and method for that
    // error.
    view = Utils.findRequiredView(source, R.id.floating_action_broadcast, "field 'mFloatingActionBroadcast' and method 'onClick'");
    // Only the broadcast view is cast, to FloatingButton, whose recording and image methods the
    // menu calls.
    target.mFloatingActionBroadcast = Utils.castView(view, R.id.floating_action_broadcast, "field 'mFloatingActionBroadcast'", FloatingButton.class);
    broadcastView = view;
    // DebouncingOnClickListener ignores clicks that arrive before its reset is posted on the main
    // thread, so a quick double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.floating_action_upload, "field 'mFloatingActionSearch' and method 'onClick'");
    target.mFloatingActionSearch = view;
    uploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.floating_action_message, "field 'mFloatingActionMessage' and method 'onClick'");
    target.mFloatingActionMessage = view;
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    FloatingActionMenu target = this.target;
    // A second unbind throws, because the first cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFloatingActionBroadcast = null;
    target.mFloatingActionSearch = null;
    target.mFloatingActionMessage = null;

    broadcastView.setOnClickListener(null);
    broadcastView = null;
    uploadView.setOnClickListener(null);
    uploadView = null;
    messageView.setOnClickListener(null);
    messageView = null;
  }
}
