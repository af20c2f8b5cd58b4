/*
 * Folds long text to eight lines on its first measure and can later animate back to the full
 * height recorded then, reporting fold or expand to optional listeners.
 */
package tv.shou.android.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ExpandTextView extends LinkTextView {

    /**
     * Height from the first measure pass, before any line limit, used as the target when
     * expanding.
     */
    private int measuredHeight;

    private boolean firstMeasure = true;

    private OnExpandListener expandListener;
    private OnFoldListener foldListener;

    public ExpandTextView(Context context) {
        this(context, null);
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once, so later measures, even after new text, never re-fold or notify again.
        if (firstMeasure) {
            measuredHeight = getMeasuredHeight();
            // Integer division drops partial lines: a height of 500 with a line height of 50 gives
            // 10 lines, over 8, so it folds; 400 gives 8 and counts as expanded.
            int lines = measuredHeight / getLineHeight();
            if (lines > 8) {
                setLines(8);
                setEllipsize(TextUtils.TruncateAt.END);

                if (foldListener != null) foldListener.onFold();
            } else {
                if (expandListener != null) expandListener.onExpand();
            }
            firstMeasure = false;
        }
    }

    public void setupListeners() {
        int height = getHeight();
        // ObjectAnimator drives the TextView setHeight setter from the folded height to the
        // recorded full one.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "height", height, measuredHeight);
        animator.setDuration(300);
        animator.start();

        // Fires when the animation starts, not when it ends.
        if (expandListener != null) expandListener.onExpand();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        expandListener = listener;
    }

    public void setOnFoldListener(OnFoldListener listener) {
        foldListener = listener;
    }

    public interface OnExpandListener {
        void onExpand();
    }

    public interface OnFoldListener {
        void onFold();
    }
}
