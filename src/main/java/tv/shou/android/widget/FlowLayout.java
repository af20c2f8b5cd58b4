/*
 * Lays children out left to right and starts a new row when the next child plus margins would pass
 * the width inside the padding. onMeasure sizes the layout from the widest row and the sum of row
 * heights. onLayout repeats the wrapping with measured sizes, storing each row's views, height and
 * width in three parallel lists, then places rows top to bottom with start, centre or end
 * alignment. Children in a row are top-aligned. Each child needs margin params, which the
 * generateLayoutParams overrides supply.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Parallel lists rebuilt on every layout; entry i of each describes row i.
     */
    protected List<List<View>> rows = new ArrayList<>();
    protected List<Integer> rowHeights = new ArrayList<>(), rowWidths = new ArrayList<>();
    /**
     * Matched in onLayout as -1 start, 0 centre and 1 end.
     */
    private int gravity = -1;

    /**
     * Row being filled in onLayout; each break replaces it with a new list, so stored rows are not
     * shared.
     */
    private List<View> currentRow = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int maxWidth = 0;
        int totalHeight = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int currentWidth = 0;
        int currentHeight = 0;

        final int count = getChildCount();
        for (int i=0 ; i<count ; i++) {
            final View child = getChildAt(i);
            // A GONE child takes no space, but if it is last it still closes the open row so that
            // row's height counts.
            if (child.getVisibility() == GONE) {
                if (i == count -1) {
                    maxWidth = Math.max(rowWidth, maxWidth);
                    totalHeight += rowHeight;
                }
                continue;
            }

            // measureChild subtracts this layout's padding from the spec but not the child's
            // margins.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            currentWidth = child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            currentHeight = child.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;

            // A child wider than the whole space still gets placed, alone on a fresh row.
            if (rowWidth + currentWidth > width - getPaddingLeft() - getPaddingRight()) {
                maxWidth = Math.max(maxWidth, rowWidth);
                totalHeight += rowHeight;

                rowWidth = currentWidth;
                rowHeight = currentHeight;
            } else {
                rowWidth += currentWidth;
                rowHeight = Math.max(rowHeight, currentHeight);
            }

            // The last child closes the final row, since no later break will add it.
            if (i == count - 1) {
                maxWidth = Math.max(rowWidth, maxWidth);
                totalHeight += rowHeight;
            }
        }

        // EXACTLY keeps the given size; other modes wrap the rows, e.g. rows 300 and 250 wide, 40
        // and 50 high, with padding 10, give 320 by 110.
        setMeasuredDimension(
                widthMode == MeasureSpec.EXACTLY ? width : getPaddingLeft() + maxWidth + getPaddingRight(),
                heightMode == MeasureSpec.EXACTLY ? height : getPaddingTop() + totalHeight + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rows.clear();
        rowHeights.clear();
        rowWidths.clear();

        currentRow.clear();

        // Wrapping uses the final width and the sizes from the last measure, so a measure pass
        // must come first.
        final int width = getWidth();
        int rowWidth = 0;
        int rowHeight = 0;

        final int count = getChildCount();
        for (int i=0 ; i<count ; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Same break test as onMeasure, margins included.
            if (rowWidth + childWidth + layoutParams.leftMargin + layoutParams.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                rowHeights.add(rowHeight);
                rows.add(currentRow);
                rowWidths.add(rowWidth);
                rowWidth = 0;
                rowHeight = layoutParams.topMargin + childHeight + layoutParams.bottomMargin;
                currentRow = new ArrayList<>();
            }

            rowWidth += childWidth + layoutParams.leftMargin + layoutParams.rightMargin;
            rowHeight = Math.max(rowHeight, layoutParams.topMargin + childHeight + layoutParams.bottomMargin);
            currentRow.add(child);
        }
        // The open row is always stored, so there is at least one row even with no children.
        rowHeights.add(rowHeight);
        rowWidths.add(rowWidth);
        rows.add(currentRow);

        int top = getPaddingTop();
        int left = getPaddingLeft();

        final int rowCount = rows.size();
        for (int i=0 ; i<rowCount ; i++) {
            currentRow = rows.get(i);
            rowHeight = rowHeights.get(i);
            rowWidth = rowWidths.get(i);

            switch (gravity) {
                case -1: // START
                    left = getPaddingLeft();
                    break;
                case 0: // CENTER
                    // e.g. width 400, row 240 and padding 20 on each side give
                    // left = 20 + (400 - 20 - 20 - 240) / 2 = 80.
                    left = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
                    break;
                case 1: // END
                    // Width 400, row 240 and right padding 20 give left = 140.
                    left = width - rowWidth - getPaddingRight();
                    break;
            }

            final int childrenCount = currentRow.size();
            for (int j=0 ; j<childrenCount ; j++) {
                View child = currentRow.get(j);
                if (child.getVisibility() == GONE) continue;

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int la = left + layoutParams.leftMargin;
                int ta = top + layoutParams.topMargin;

                child.layout(la, ta, la + child.getMeasuredWidth(), ta + child.getMeasuredHeight());
                // Advances past the child and both its margins.
                left += child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            }

            // Rows stack by their tallest child plus margins, with no gap between rows.
            top += rowHeight;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get margin params so the casts in measure and layout hold.
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new ViewGroup.MarginLayoutParams(p);
    }

}
