/*
 * An image button that steps through playback speeds on each click, swapping its icon and
 * reporting the new speed to a listener.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import tv.shou.android.R;

public class SpeedImageView extends AppCompatImageView implements View.OnClickListener {

    /**
     * SPEEDS and SPEED_ICONS are parallel: one index picks a speed and its icon, and speedIndex
     * starts at 1, the 1x entry.
     */
    private static final float[] SPEEDS = {0.5f, 1f, 2f};
    private static final int[] SPEED_ICONS = {R.drawable.ic_speed_1_2, R.drawable.ic_speed, R.drawable.ic_speed_2};

    private int speedIndex = 1;
    private boolean noDouble;
    private OnSpeedChangeListener speedListener;

    public SpeedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public SpeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpeedImageView(Context context) {
        super(context);
        initialize();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clicks are reserved for speed cycling, so any outside click listener is refused.
        throw new IllegalStateException("Can't set click listener");
    }

    private void initialize() {
        // super is called because this class's own setOnClickListener throws.
        super.setOnClickListener(this);
    }

    public void setNoDouble(boolean noDouble) {
        this.noDouble = noDouble;
    }

    @Override
    public void onClick(View view) {
        // Without noDouble the index runs 1, 2, 0, 1 (1x, 2x, 0.5x); with it the modulus is 2, so
        // it alternates 1 and 0 (1x, 0.5x).
        speedIndex = (speedIndex + 1) % (noDouble ? SPEEDS.length - 1 : SPEEDS.length);
        setImageResource(SPEED_ICONS[speedIndex]);
        if (speedListener != null) {
            speedListener.onSpeedChanged(SPEEDS[speedIndex]);
        }
    }

    public void setOnSpeedChangeListener(OnSpeedChangeListener speedListener) {
        this.speedListener = speedListener;
    }

    public interface OnSpeedChangeListener {
        void onSpeedChanged(float speed);
    }
}
