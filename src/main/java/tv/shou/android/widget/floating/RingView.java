package tv.shou.android.widget.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.View;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;

/**
 * A ring round the bubble. While active, a bright arc runs round it once every 1.2 s, moved by
 * FloatingController's frames; once stopped only the faint ring stays.
 */
public class RingView extends View {

    private static final float DEGREES_PER_MS = 360.0F / 1200.0F;
    private static final float ARC_SWEEP = 90.0F;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean active;
    private float angle;

    public RingView(Context context, boolean active) {
        super(context);
        this.active = active;
        float stroke = DisplayUtils.dpToPx(3.0F);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.ring_view_track));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.ring_view_arc));
    }

    public boolean isActive() {
        return active;
    }

    /** Stops the running arc for good; the faint ring stays. */
    public void stop() {
        active = false;
        FloatingController.getInstance().removeRing(this);
        invalidate();
    }

    /** Moves the arc on by elapsedMs; called by FloatingController on each frame. */
    void advance(long elapsedMs) {
        angle = (angle + elapsedMs * DEGREES_PER_MS) % 360.0F;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (active) {
            FloatingController.getInstance().addRing(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        FloatingController.getInstance().removeRing(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth() / 2.0F;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(bounds, trackPaint);
        if (active) {
            // Angle 0 is three o'clock; the arc starts at twelve.
            canvas.drawArc(bounds, angle - 90.0F, ARC_SWEEP, false, arcPaint);
        }
    }
}
