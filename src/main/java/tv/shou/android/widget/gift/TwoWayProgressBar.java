package tv.shou.android.widget.gift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import tv.shou.android.R;

/**
 * Countdown bar that empties from both ends toward its middle. restartAnimation fills it and
 * starts the 3 s countdown again; the listener hears when a countdown runs out. Empty until the
 * first start.
 */
public class TwoWayProgressBar extends View {

  private static final long DURATION_MS = 3000;

  public interface OnCompleteListener {
    void onComplete();
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Share of the width still filled, from 1 down to 0. */
  private float progress = 0f;
  private ValueAnimator animator;
  private OnCompleteListener onCompleteListener;

  public TwoWayProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(ContextCompat.getColor(context, R.color.two_way_progress));
  }

  public void setOnComleteListener(OnCompleteListener listener) {
    this.onCompleteListener = listener;
  }

  /** A countdown that is cut short by a restart does not report completion. */
  public void restartAnimation() {
    if (animator != null) {
      animator.cancel();
    }
    animator = ValueAnimator.ofFloat(1f, 0f);
    animator.setDuration(DURATION_MS);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        progress = (Float) animation.getAnimatedValue();
        invalidate();
      }
    });
    animator.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        if (!cancelled && onCompleteListener != null) {
          onCompleteListener.onComplete();
        }
      }
    });
    animator.start();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    float filled = width * progress;
    float left = getPaddingLeft() + (width - filled) / 2f;
    canvas.drawRect(left, getPaddingTop(), left + filled, getHeight() - getPaddingBottom(), paint);
  }
}
