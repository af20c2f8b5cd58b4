/*
 * Wraps the gift icon row and a two-way progress bar. Each shown gift restarts the bar's
 * animation, and completion is reported through the listener passed on to the bar.
 */
package tv.shou.android.widget.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.shou.android.R;

public class PresentLayout extends FrameLayout {

  /**
   * ButterKnife fills both fields in initViews after inflation, which needs them non-private.
   */
  @BindView(R.id.giftLayout) GiftLayout mGiftLayout;
  @BindView(R.id.two_progress) TwoWayProgressBar mTwoWayProgressBar;

  public PresentLayout(Context context) {
    this(context, null);
  }

  public PresentLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PresentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  private void initViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.view_present, this);
    ButterKnife.bind(this, this);
  }

  public void addGift(String gift) {
    mGiftLayout.addGift(gift);
    mTwoWayProgressBar.restartAnimation();
  }

  /**
   * Removes only the icons; the progress bar's animation is left as it is.
   */
  public void clearGifts() {
    mGiftLayout.removeAllViews();
  }

  public void setOnCompleteListener(TwoWayProgressBar.OnCompleteListener onCompleteListener) {
    mTwoWayProgressBar.setOnComleteListener(onCompleteListener);
  }
}
