package tv.shou.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports a double tap on itself. Only touches that no child takes count, so
 * tapping a child button twice does not report one.
 */
public class DoubleTapFrameLayout extends FrameLayout {

    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    private OnDoubleTapListener onDoubleTapListener;
    private final GestureDetector gestureDetector;

    public DoubleTapFrameLayout(Context context) {
        this(context, null);
    }

    public DoubleTapFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleTapFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onDoubleTapListener != null) {
                    onDoubleTapListener.onDoubleTap();
                }
                return true;
            }
        });
    }

    /**
     * Replaces the listener; null stops reporting.
     */
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.onDoubleTapListener = listener;
    }

    /**
     * The gesture is taken only while a listener is set, because the second tap of a double tap
     * only arrives here if the first one was taken.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onDoubleTapListener == null) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
