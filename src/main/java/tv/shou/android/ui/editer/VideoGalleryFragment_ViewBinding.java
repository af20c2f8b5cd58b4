/*
 * Binds the gallery fragment's views. The constructor finds the recycler view, the empty view and
 * the close button in the inflated layout, assigns them to the fragment's fields and routes close
 * clicks through a debouncing listener to close(). unbind clears these fields and the listener,
 * and throws if it is called a second time.
 */
package tv.shou.android.ui.editer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class VideoGalleryFragment_ViewBinding implements Unbinder {
  private VideoGalleryFragment target;

  private View closeView;

  public VideoGalleryFragment_ViewBinding(final VideoGalleryFragment target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyView = Utils.findRequiredView(source, android.R.id.empty, "field 'mEmptyView'");
    view = Utils.findRequiredView(source, R.id.action_close, "method 'close'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  public void unbind() {
    VideoGalleryFragment target = this.target;
    // Clearing target first makes a second unbind fail fast instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyView = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
