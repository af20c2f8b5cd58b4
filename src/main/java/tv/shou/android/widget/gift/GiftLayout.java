/*
 * Shows a row of gift icons. Each added gift becomes a square ImageView sized from the layout's
 * height, and the oldest icon is dropped once the row is full. A spring then slides the new icon
 * up into place with a slight scale.
 */
package tv.shou.android.widget.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class GiftLayout extends LinearLayout {

  /**
   * Icon side as a fraction of the layout height.
   */
  private final float ratio = .60f;

  private int itemSize = 0;

  private int maxItems = 0;

  public GiftLayout(Context context) {
    super(context);
  }

  public GiftLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GiftLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void addGift(String gift) {
    // Sizes are fixed from the first call's measurements; for example, height 100 and width 400
    // give 60px icons and at most 6 of them.
    if (itemSize == 0) {
      itemSize = (int) (getHeight() * ratio);
      maxItems = getWidth() / itemSize;
    }
    if (getChildCount() >= maxItems) removeViewAt(0);
    final ImageView view = new ImageView(getContext());
    view.setImageResource(DonateView.getGiftIcon(gift));
    view.setLayoutParams(new LayoutParams(itemSize, itemSize));
    // Keeps the icon below the visible area until the first spring update moves it.
    view.setY(getHeight());

    addView(view);

    animateItemIn(view);
  }

  private void animateItemIn(final View view) {
    // Runs from 1 to 0 with tension 80 and friction 5, so the icon starts one itemSize below its
    // resting offset and may overshoot past it.
    Spring spring = SpringSystem.create()
        .createSpring()
        .setCurrentValue(1)
        .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(80, 5));
    spring.addListener(new SimpleSpringListener() {
      @Override
      public void onSpringUpdate(Spring spring) {
        double val = spring.getCurrentValue();

        float yFactor = (float) val;
        // Scale is 1.1 at the start value 1 and 1.0 at rest; an overshoot below 0 makes it briefly
        // smaller than 1.
        float scaleFactor = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1, 1.1);
        // Centres the icon vertically; for example, a height of 100 gives a 20px offset.
        float yOffset = (float) (getHeight() * (1 - ratio) / 2);

        view.setY(itemSize * yFactor + yOffset);
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
      }

      @Override
      public void onSpringAtRest(Spring spring) {
        // Removing the listener once the spring settles stops further moves of the view.
        spring.removeAllListeners();
      }
    });
    spring.setEndValue(0);
  }
}
