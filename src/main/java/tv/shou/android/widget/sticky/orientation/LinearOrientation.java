/*
 * Reads orientation and reverse-layout state from a RecyclerView whose layout manager must be a
 * LinearLayoutManager.
 */
package tv.shou.android.widget.sticky.orientation;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LinearOrientation implements OrientationProvider {

  @Override
  public int getOrientation(RecyclerView parent) {
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    checkLayoutManager(layoutManager);
    return ((LinearLayoutManager) layoutManager).getOrientation();
  }

  @Override
  public boolean isReverseLayout(RecyclerView parent) {
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    checkLayoutManager(layoutManager);
    return ((LinearLayoutManager) layoutManager).getReverseLayout();
  }

  private void checkLayoutManager(RecyclerView.LayoutManager layoutManager) {
    // A null layout manager also fails this check, so both queries throw IllegalStateException
    // unless a LinearLayoutManager is set.
    if (!(layoutManager instanceof LinearLayoutManager)) {
      throw new IllegalStateException("StickyListHeadersDecoration can only be used with a " +
          "LinearLayoutManager.");
    }
  }
}
