package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;

/**
 * A round button: it measures itself square and clips itself, background included, to the circle
 * inside that square.
 */
public class CircleButton extends Button {

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clipToCircle(this);
    }

    /** Clips the view, background included, to the oval of its bounds. */
    static void clipToCircle(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * The side is the larger of the measured width and height, so the text fits, but never more
     * than either spec allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = squareSide(getMeasuredWidth(), getMeasuredHeight(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size, size);
    }

    static int squareSide(int width, int height, int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.max(width, height);
        return Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
