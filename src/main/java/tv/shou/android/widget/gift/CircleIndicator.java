/*
 * Draws one dot per page of a ViewPager and marks the current one. setViewPager stores the pager,
 * takes its current page and adds a listener that updates selected and redraws on each page
 * change. onMeasure and onDraw both read the page count through count(), which gives 0 without a
 * pager or adapter.
 */
package tv.shou.android.widget.gift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;

/**
 * A row of dots, one per page of a ViewPager, centred, with the current page's dot darker.
 */
public class CircleIndicator extends View {

  private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int radius = DisplayUtils.dpToPx(3f);
  private final int gap = DisplayUtils.dpToPx(8f);
  private ViewPager viewPager;
  private int selected;

  public CircleIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    normalPaint.setColor(ContextCompat.getColor(context, R.color.circle_indicator_normal));
    selectedPaint.setColor(ContextCompat.getColor(context, R.color.circle_indicator_selected));
  }

  /** Shows one dot per page of the pager's adapter and follows its current page. */
  void setViewPager(ViewPager pager) {
    viewPager = pager;
    // Read once here; later changes arrive through the listener.
    selected = pager.getCurrentItem();
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        selected = position;
        invalidate();
      }
    });
    // A layout pass is needed because the measured width depends on the page count.
    requestLayout();
    invalidate();
  }

  private int count() {
    return viewPager == null || viewPager.getAdapter() == null ? 0
        : viewPager.getAdapter().getCount();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int count = count();
    // Dots plus the gaps between them: 3 pages with radius 9 px and gap 24 px give 3 * 18 + 2 * 24
    // = 102 px, plus padding.
    int width = getPaddingLeft() + getPaddingRight()
        + (count == 0 ? 0 : count * 2 * radius + (count - 1) * gap);
    int height = getPaddingTop() + getPaddingBottom() + 2 * radius;
    setMeasuredDimension(resolveSize(width, widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int count = count();
    if (count == 0) {
      return;
    }
    int rowWidth = count * 2 * radius + (count - 1) * gap;
    // Starts at the first dot's centre so the row is centred across the view's full width.
    float x = (getWidth() - rowWidth) / 2f + radius;
    // Vertically centred within the padded area.
    float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    for (int i = 0; i < count; i++) {
      canvas.drawCircle(x, y, radius, i == selected ? selectedPaint : normalPaint);
      x += 2 * radius + gap;
    }
  }
}
