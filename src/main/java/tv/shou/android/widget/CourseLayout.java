/*
 * Splits the parent's width into equal columns, measures each visible child to exactly one tile,
 * then places children by index, row after row. Both passes recompute the column count from the
 * child count. onLayout reads tile sizes back from the children's measured sizes, so it relies on
 * a measure pass with the same children.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tv.shou.android.util.DisplayUtils;

/**
 * Lays its children out as tiles in two rows, filled row by row: two columns for up to four
 * children, and one more column for each further pair (six children give three columns). Every
 * tile gets the same size, with a 2dp gap between tiles. When the height is not fixed, each tile
 * is 16:10.
 */
public class CourseLayout extends ViewGroup {

    private static final int ROWS = 2;

    private final int gap;

    public CourseLayout(Context context) {
        this(context, null);
    }

    public CourseLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CourseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gap = DisplayUtils.dpToPx(2.0F);
    }

    private int getColumnCount() {
        // Rounded up: five children still need three columns.
        int columns = (getChildCount() + ROWS - 1) / ROWS;
        // With one or two children the division gives 1, so they still get two columns and a lone
        // child takes half the width.
        return columns < 2 ? 2 : columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columns = getColumnCount();
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        // Example: 1000 px inner width, three columns and a 4 px gap give (1000 - 8) / 3 = 330 px
        // per tile. The max keeps a too-narrow width from giving a negative size.
        int tileWidth = Math.max(0, (innerWidth - gap * (columns - 1)) / columns);

        int height;
        int tileHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            int innerHeight = height - getPaddingTop() - getPaddingBottom();
            tileHeight = Math.max(0, (innerHeight - gap * (ROWS - 1)) / ROWS);
        } else {
            // Integer math rounds down, so a 330 px tile is 206 px high. Two rows plus a 4 px gap
            // ask for 416 px plus padding, which resolveSize limits to the spec.
            tileHeight = tileWidth * 10 / 16;
            height = resolveSize(tileHeight * ROWS + gap * (ROWS - 1)
                    + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        }

        int childWidthSpec = MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY);
        // GONE children are skipped here and in onLayout but keep their index, so their slot stays
        // empty.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getColumnCount();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int width = r - l;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int row = i / columns;
            int column = i % columns;
            int tileWidth = child.getMeasuredWidth();
            int tileHeight = child.getMeasuredHeight();
            int left = getPaddingLeft() + column * (tileWidth + gap);
            if (rtl) {
                // Mirrors the slot from the right edge. With width 1000, no padding, 300 px tiles
                // and a 4 px gap, column 0 starts at 700 and column 1 at 396.
                left = width - getPaddingRight() - (column + 1) * tileWidth - column * gap;
            }
            int top = getPaddingTop() + row * (tileHeight + gap);
            child.layout(left, top, left + tileWidth, top + tileHeight);
        }
    }
}
