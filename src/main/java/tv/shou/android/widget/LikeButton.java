/*
 * A like toggle drawn with two stacked images, a like icon and an unlike icon, both required as
 * XML attributes. setLiked sets the state without animation. A click plays a 150 ms scale-and-fade
 * animation and reports the new state to the listener at once, while the liked flag itself flips
 * only when the animation ends. The animating flag drops clicks that arrive during an animation,
 * and the unlikeable attribute decides whether a liked button can be switched back off. Click
 * handling stays with the view itself, because setOnClickListener throws.
 */
package tv.shou.android.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tv.shou.android.R;

public class LikeButton extends FrameLayout implements View.OnClickListener {

  /**
   * From the unlikeable attribute, default false; while false, a click on a liked button does
   * nothing and fires no callback.
   */
  private boolean unlikeable;
  @BindView(R.id.like) ImageView likeIv;
  @BindView(R.id.unlike) ImageView unlikeIv;

  private OnLikeListener likeListener;
  /**
   * Set when an animation starts and cleared in its end callback; onClick ignores clicks while it
   * is true.
   */
  private boolean animating;
  private boolean liked;

  /**
   * Each set is built on its first use and reused for later clicks.
   */
  AnimatorSet likeAnimator, unlikeAnimator;

  public LikeButton(Context context) {
    this(context, null);
  }

  public LikeButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.view_like_bn, this);
    ButterKnife.bind(this);

    // The animations scale the like icon up to 2x, so children and padding are not clipped and the
    // icon can draw past its bounds.
    setClipToPadding(false);
    setClipChildren(false);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LikeButton);
    // Both icons are required, and a missing one throws here.
    int likeRes = typedArray.getResourceId(R.styleable.LikeButton_likeIcon, -1);
    if (likeRes == -1) throw new IllegalArgumentException("Like icon not found.");
    int unlikeRes = typedArray.getResourceId(R.styleable.LikeButton_unlikeIcon, -1);
    if (unlikeRes == -1) throw new IllegalArgumentException("Unlike icon not found.");
    unlikeable = typedArray.getBoolean(R.styleable.LikeButton_unlikeable, false);
    typedArray.recycle();

    likeIv.setImageDrawable(ContextCompat.getDrawable(getContext(), likeRes));
    unlikeIv.setImageDrawable(ContextCompat.getDrawable(getContext(), unlikeRes));

    // Make sure we get clicks
    super.setOnClickListener(this);
  }

  /**
   * Set the visual state of this button
   * @param liked {@code true} if it's liked {@code false} otherwise
   */
  public void setLiked(boolean liked) {
    // The liked branch resets scale and alpha because the unlike animation leaves the like icon at
    // 2x and 0.2 alpha.
    this.liked = liked;
    if (liked) {
      likeIv.setScaleX(1.0f);
      likeIv.setScaleY(1.0f);
      likeIv.setAlpha(1.0f);
      likeIv.setVisibility(VISIBLE);
      unlikeIv.setVisibility(GONE);
    } else {
      likeIv.setVisibility(GONE);
      unlikeIv.setVisibility(VISIBLE);
    }
  }

  /**
   * Throws for any listener so the internal onClick cannot be replaced; callers use
   * setOnLikeListener instead.
   */
  @Override public void setOnClickListener(View.OnClickListener listener) {
    throw new IllegalArgumentException("Can’t set OnClickListener.");
  }

  public void setOnLikeListener(OnLikeListener likeListener) {
    this.likeListener = likeListener;
  }

  @Override
  public void onClick(View v) {
    // The listener hears the new state right away, while liked keeps its old value until the
    // animation's end callback.
    if (!animating) {
      if (liked) {
        if (unlikeable) {
          playUnlikeAnimation();
          if (likeListener != null) {
            likeListener.onLikeChanged(false);
          }
        }
      } else {
        playLikeAnimation();
        if (likeListener != null) {
          likeListener.onLikeChanged(true);
        }
      }
    }
  }

  private void playUnlikeAnimation() {
    animating = true;
    if (unlikeAnimator == null) {
      unlikeAnimator = new AnimatorSet();
      // Grows the like icon from 1x to 2x while fading it from 1.0 to 0.2, with the unlike icon
      // visible beneath.
      unlikeAnimator.playTogether(
              ObjectAnimator.ofFloat(likeIv, "scaleX", 1.0f, 2.0f),
              ObjectAnimator.ofFloat(likeIv, "scaleY", 1.0f, 2.0f),
              ObjectAnimator.ofFloat(likeIv, "alpha", 1.0f, 0.2f),
              ObjectAnimator.ofFloat(likeIv, "alpha", 1.0f, 0.2f)
      );
      unlikeAnimator.addListener(new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          // We make sure both are visible while animating
          likeIv.setVisibility(VISIBLE);
          unlikeIv.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // We make sure to hide like. Only unlike will be visible
          likeIv.setVisibility(GONE);

          animating = false;
          // The state flips only here, at the end of the animation.
          liked = false;
        }
      });
      unlikeAnimator.setDuration(150);
    }
    unlikeAnimator.start();
  }

  private void playLikeAnimation() {
    animating = true;
    if (likeAnimator == null) {
      likeAnimator = new AnimatorSet();
      // The reverse of the unlike animation: the like icon shrinks from 2x to 1x and fades in from
      // 0.2 to 1.0 over the unlike icon.
      likeAnimator.playTogether(
              ObjectAnimator.ofFloat(likeIv, "scaleX", 2.0f, 1.0f),
              ObjectAnimator.ofFloat(likeIv, "scaleY", 2.0f, 1.0f),
              ObjectAnimator.ofFloat(likeIv, "alpha", 0.2f, 1.0f),
              ObjectAnimator.ofFloat(likeIv, "alpha", 0.2f, 1.0f)
      );
      likeAnimator.addListener(new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          super.onAnimationStart(animation);
          likeIv.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);
          // The unlike icon stays visible underneath until the like icon has settled, and is
          // hidden only then.
          unlikeIv.setVisibility(GONE);

          animating = false;
          liked = true;
        }
      });
      likeAnimator.setDuration(150);
    }
    likeAnimator.start();
  }

  public interface OnLikeListener {

    /**
     * The like status has changed
     * @param liked {@code true} if liked, {@code false} if unlike
     */
    void onLikeChanged(boolean liked);
  }
}
