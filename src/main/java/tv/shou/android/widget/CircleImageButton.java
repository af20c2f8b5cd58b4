package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round image button: it measures itself square and clips itself, background included, to the
 * circle inside that square. The icon is set as on any ImageButton.
 */
public class CircleImageButton extends ImageButton {

    public CircleImageButton(Context context) {
        this(context, null);
    }

    public CircleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public CircleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CircleButton.clipToCircle(this);
    }

    /**
     * The side is the larger of the measured width and height, so the icon fits, but never more
     * than either spec allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = CircleButton.squareSide(getMeasuredWidth(), getMeasuredHeight(),
                widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size, size);
    }
}
