package tv.shou.android.widget.sticky.measure;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads a header view's margins into a Rect (left, top, right, bottom), all zero when its layout
 * params carry no margins.
 */
public class HeaderMeasurer {

  public void measure(Rect margins, View view) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
      margins.set(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin,
          marginParams.bottomMargin);
    } else {
      margins.set(0, 0, 0, 0);
    }
  }
}
