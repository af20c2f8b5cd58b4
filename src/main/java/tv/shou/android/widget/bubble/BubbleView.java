/*
 * Builds the bubble's visuals: an inflated layout holding an avatar, a breathing image and a view
 * switcher, plus a black oval backdrop and a ring added in code. The controller switches the shown
 * child, sets the avatar, toggles breathing and applies the size factor; the view itself sets its
 * size to the outer bubble size.
 */
package tv.shou.android.widget.bubble;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.floating.FloatingController;
import tv.shou.android.widget.floating.RingView;

public class BubbleView extends FrameLayout {

    private SimpleDraweeView avatar;
    private RingView ring;
    private AnimationDrawable breathAnimation;
    private ViewAnimator animator;
    private ImageView breath;

    public BubbleView(Context context) {
        super(context);

        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init(Context context) {
        // Outer size sets the whole view; inner size sets the ring and, less 5 pixels, the black
        // backdrop.
        int outerSize = context.getResources().getDimensionPixelSize(
                R.dimen.floating_window_size);
        int innerSize = context.getResources().getDimensionPixelSize(
                R.dimen.floating_inner_size);

        LayoutInflater.from(context).inflate(R.layout.view_bubble, this, true);

        animator = (ViewAnimator) findViewById(R.id.animator);
        breath = (ImageView) findViewById(R.id.breath);
        breathAnimation = (AnimationDrawable) breath.getDrawable();
        avatar = (SimpleDraweeView) findViewById(R.id.avatar);

        // Black circular background, slightly smaller than the inner area
        View bg = new View(context);
        bg.setBackgroundResource(android.R.color.black);
        LayoutParams lp = new LayoutParams(innerSize - 5, innerSize - 5);
        lp.gravity = Gravity.CENTER;
        // Inserted at index 1 so it sits right after the first child of the inflated layout in
        // drawing order.
        addView(bg, 1, lp);
        bg.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval outline together with setClipToOutline below trims the square backdrop
                // to a circle.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        bg.setClipToOutline(true);

        // Add ring
        ring = new RingView(context, true);
        animator.addView(ring);
        lp = (ViewAnimator.LayoutParams) ring.getLayoutParams();
        lp.height = innerSize;
        lp.width = innerSize;
        lp.gravity = Gravity.CENTER;
        ring.setLayoutParams(lp);

        // Started here and stopped by the controller's hide, so it runs for as long as a bubble is
        // on screen.
        FloatingController.getInstance().start();

        // Force size
        setLayoutParams(new ViewGroup.LayoutParams(outerSize, outerSize));
    }

    public void setAvatar(String url) {
        avatar.setImageURI(url);
    }

    public void showBubble() {
        // Child 0 of the view switcher is the resting bubble and child 1 is the content; the
        // controller swaps them on events 3 and 2.
        animator.setDisplayedChild(0);
    }

    public void showContent() {
        animator.setDisplayedChild(1);
    }

    public void stopRing() {
        if (ring.isActive()) {
            ring.stop();
        }
    }

    public void setScale(float scale) {
        // Scales about the view's pivot, which by default is its centre.
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setBreathing(boolean breath) {
        if (breath) {
            breathAnimation.start();
            this.breath.setVisibility(VISIBLE);
        } else {
            breathAnimation.stop();
            // Hidden as INVISIBLE rather than GONE, so the image keeps its space in the layout.
            this.breath.setVisibility(INVISIBLE);
        }
    }
}
