/*
 * Keeps a RelativeLayout at a fixed height-to-width ratio by replacing one measure spec with an
 * exact size derived from the other. With no ratio attribute it measures like a plain
 * RelativeLayout.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import tv.shou.android.R;

public class FixedAspectRatioRelativeLayout extends RelativeLayout {

    /** Ratio of height to width; a negative value turns it off */
    private float aspectRatio;
    /** Whether the height follows the width, else the width follows the height */
    private boolean widthBased;

    public FixedAspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FixedAspectRatioView);
        // The -1 default leaves the ratio off unless the attribute is set; widthBased defaults to
        // true.
        aspectRatio = a.getFloat(R.styleable.FixedAspectRatioView_aspectRatio, -1f);
        widthBased = a.getBoolean(R.styleable.FixedAspectRatioView_widthBased, true);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Only the sizes are read and the incoming modes are dropped, so the ratio applies
            // under AT_MOST and UNSPECIFIED too.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            if (widthBased) {
                // The product is an exact height: width 400 at ratio 0.5625 gives 225, passed as
                // the height spec.
                final int fixedWidth = (int) (width * aspectRatio);
                final int newWidthSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, newWidthSpec);
            } else {
                // Here width follows height: height 225 at ratio 0.5625 gives an exact width of
                // 400, passed as the width spec.
                final int fixedHeight = (int) (height / aspectRatio);
                final int newHeightSpec = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);
                super.onMeasure(newHeightSpec, heightMeasureSpec);
            }
        }
    }
}
