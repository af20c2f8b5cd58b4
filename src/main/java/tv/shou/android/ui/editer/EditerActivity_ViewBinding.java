/*
 * Binds the activity's root container view and clears it on unbind(), throwing if bindings were
 * already cleared.
 */
package tv.shou.android.ui.editer;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class EditerActivity_ViewBinding implements Unbinder {
  private EditerActivity target;

  public EditerActivity_ViewBinding(EditerActivity target, View source) {
    this.target = target;

    target.mRootView = Utils.findRequiredView(source, R.id.root_container, "field 'mRootView'");
  }

  @Override
  public void unbind() {
    EditerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootView = null;
  }
}
