/*
 * Draws a header view onto a RecyclerView canvas at a given offset. When the layout manager clips
 * to padding, the header is clipped to the list's padded area minus the extent the measurer
 * reports along the cross axis. Orientation comes from the supplied provider and header size from
 * a HeaderMeasurer.
 */
package tv.shou.android.widget.sticky.decor;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import tv.shou.android.widget.sticky.measure.HeaderMeasurer;
import tv.shou.android.widget.sticky.orientation.OrientationProvider;

public class StickyHeaderDecoration {

  private final HeaderMeasurer measurer;
  private final OrientationProvider orientation;
  /**
   * One rect reused for every clipped draw instead of allocating one each time.
   */
  private final Rect headerBounds = new Rect();

  private StickyHeaderDecoration(
      OrientationProvider orientation,
      HeaderMeasurer headerMeasurer) {
    this.orientation = orientation;
    this.measurer = headerMeasurer;
  }

  public StickyHeaderDecoration(OrientationProvider orientationProvider) {
    this(orientationProvider, new HeaderMeasurer());
  }

  public void drawHeader(RecyclerView parent, Canvas canvas, View header, Rect offset) {
    // save and restore keep the clip and the translation from affecting later drawing on the same
    // canvas.
    canvas.save();
    // The header is clipped only when the layout manager's getClipToPadding() is true; otherwise it draws
    // unclipped.
    if (parent.getLayoutManager().getClipToPadding()) {
      measureHeader(headerBounds, parent, header);
      canvas.clipRect(headerBounds);
    }
    // The clip is applied before the translation, so headerBounds is in the parent's coordinates
    // while the header draws at offset.
    canvas.translate(offset.left, offset.top);
    header.draw(canvas);
    canvas.restore();
  }

  private void measureHeader(Rect outRect, RecyclerView parent, View header) {
    // The measurer fills outRect first, and only its right or bottom value is read before the rect
    // is overwritten.
    measurer.measure(outRect, header);
    final int orientation = this.orientation.getOrientation(parent);
    // 1 is the vertical orientation of a LinearLayoutManager
    if (orientation == 1) {
      // For example, a vertical list 1080 wide with no padding and a measured right of 100 clips x
      // to 0..980 over the full height.
      outRect.set(parent.getPaddingLeft(), parent.getPaddingTop(),
          parent.getWidth() - parent.getPaddingRight() - outRect.right,
          parent.getHeight() - parent.getPaddingBottom());
    } else {
      outRect.set(parent.getPaddingLeft(), parent.getPaddingTop(),
          parent.getWidth() - parent.getPaddingRight(),
          parent.getHeight() - parent.getPaddingBottom() - outRect.bottom);
    }
  }
}
