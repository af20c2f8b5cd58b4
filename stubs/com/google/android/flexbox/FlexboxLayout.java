/*
 * Stand-in for Google's FlexboxLayout (com.google.android:flexbox, not on Maven Central): a view
 * group that lays its children out in rows from the start edge, wrapping to a new row when the
 * next child does not fit. The free space of each row is shared out as the justifyContent
 * attribute says (flex_start, the default, flex_end, center, space_between or space_around); a
 * row is as tall as its tallest child, and children sit at the top of their row. The stand-in
 * always wraps and does not grow or shrink its children.
 */
package com.google.android.flexbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayout extends ViewGroup {

    private static final int JUSTIFY_CONTENT_FLEX_START = 0;
    private static final int JUSTIFY_CONTENT_FLEX_END = 1;
    private static final int JUSTIFY_CONTENT_CENTER = 2;
    private static final int JUSTIFY_CONTENT_SPACE_BETWEEN = 3;
    private static final int JUSTIFY_CONTENT_SPACE_AROUND = 4;

    /**
     * Children laid out in one row: from index start up to, not including, end.
     */
    private static class FlexLine {
        int start;
        int end;
        int width;
        int height;
    }

    private int justifyContent = JUSTIFY_CONTENT_FLEX_START;
    private final List<FlexLine> lines = new ArrayList<>();

    public FlexboxLayout(Context context) {
        this(context, null);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute is declared by the app that uses the layout, so it is looked up by name.
        int attr = context.getResources().getIdentifier("justifyContent", "attr",
                context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr}, defStyleAttr, 0);
            justifyContent = a.getInt(0, JUSTIFY_CONTENT_FLEX_START);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        lines.clear();
        FlexLine line = new FlexLine();
        int widest = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A child that does not fit after the ones already in the row starts the next row.
            if (line.width > 0 && line.width + childWidth > maxLineWidth) {
                line.end = i;
                lines.add(line);
                widest = Math.max(widest, line.width);
                line = new FlexLine();
                line.start = i;
            }
            line.width += childWidth;
            line.height = Math.max(line.height, childHeight);
        }
        line.end = count;
        lines.add(line);
        widest = Math.max(widest, line.width);

        int height = getPaddingTop() + getPaddingBottom();
        for (FlexLine l : lines) {
            height += l.height;
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (FlexLine line : lines) {
            int shown = 0;
            for (int i = line.start; i < line.end; i++) {
                if (getChildAt(i).getVisibility() != View.GONE) {
                    shown++;
                }
            }
            int free = Math.max(0, innerWidth - line.width);
            float left = getPaddingLeft();
            float gap = 0;
            switch (justifyContent) {
                case JUSTIFY_CONTENT_FLEX_END:
                    left += free;
                    break;
                case JUSTIFY_CONTENT_CENTER:
                    left += free / 2f;
                    break;
                case JUSTIFY_CONTENT_SPACE_BETWEEN:
                    gap = shown > 1 ? free / (float) (shown - 1) : 0;
                    break;
                case JUSTIFY_CONTENT_SPACE_AROUND:
                    gap = shown > 0 ? free / (float) shown : 0;
                    left += gap / 2;
                    break;
                default:
                    break;
            }
            for (int i = line.start; i < line.end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childLeft = Math.round(left) + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                left += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + gap;
            }
            top += line.height;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The size and margins of a child.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
