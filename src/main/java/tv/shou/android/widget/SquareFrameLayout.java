/*
 * A FrameLayout that measures itself as a square, picking the side length from the incoming size
 * limits.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // When both sizes are 0, children are measured normally and the result is cut to its
        // smaller side without measuring them again.
        if (width == 0 && height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        } else {
            int size;
            // A single 0 side is ignored and the other one is used; otherwise the smaller side
            // wins. For example, 1080 and 0 give 1080, and 1080 and 1500 give 1080.
            if (width == 0 || height == 0) {
                size = Math.max(width, height);
            } else {
                size = Math.min(width, height);
            }

            int newHeightSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
            // The same EXACTLY spec is passed as both width and height, so the children are laid
            // out inside the square.
            super.onMeasure(newHeightSpec, newHeightSpec);
        }
    }
}
