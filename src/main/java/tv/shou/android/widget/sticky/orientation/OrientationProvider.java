package tv.shou.android.widget.sticky.orientation;

import android.support.v7.widget.RecyclerView;

/**
 * StickyHeaderDecoration treats a getOrientation result of 1 as vertical and anything else as
 * horizontal.
 */
public interface OrientationProvider {

  /**
   * Gets the current layout orientation.
   *
   * @param parent the RecyclerView
   * @return the orientation of the layout manager
   */
  int getOrientation(RecyclerView parent);

  /**
   * Is the current layout reverse layout.
   *
   * @param parent the RecyclerView
   * @return reverse layout
   */
  boolean isReverseLayout(RecyclerView parent);
}
