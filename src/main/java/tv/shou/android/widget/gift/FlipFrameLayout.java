/*
 * Stacks two children and slides them vertically so that one replaces the other. Each call to flip
 * animates one direction and then toggles the flipped flag.
 */
package tv.shou.android.widget.gift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class FlipFrameLayout extends FrameLayout {
  private View frontView;
  private View backView;
  private boolean flipped = false;

  public FlipFrameLayout(Context context) {
    this(context, null);
  }

  public FlipFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FlipFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Captures the first two children once, on the first layout that has at least two; later
    // changes to the children do not update them.
    if (frontView == null && getChildCount() >= 2) {
      frontView = getChildAt(0);
      backView = getChildAt(1);
    }
  }

  public void flip() {
    // While flipped is true this runs showBackView, which slides the front down by the view's
    // height and brings the back down from above. Otherwise showFrontView reverses that, and the
    // flag toggles right after the animation starts.
    if (flipped) {
      showBackView();
    } else {
      showFrontView();
    }
    flipped = !flipped;
  }

  public boolean isFlipped() {
    return flipped;
  }

  private void showBackView() {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setDuration(300);
    animatorSet.setInterpolator(new LinearInterpolator());
    // Animates the absolute y position, so both views move in parallel under the set's 300ms
    // linear timing.
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(frontView, "y", 0, getHeight()),
        ObjectAnimator.ofFloat(backView, "y", -getHeight(), 0));
    animatorSet.start();
  }

  private void showFrontView() {
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setDuration(300);
    animatorSet.setInterpolator(new LinearInterpolator());
    animatorSet.playTogether(
        ObjectAnimator.ofFloat(frontView, "y", getHeight(), 0),
        ObjectAnimator.ofFloat(backView, "y", 0, -getHeight()));
    animatorSet.start();
  }
}
