/*
 * Stand-in for the support library's SpringAnimation (support-dynamic-animation is not served
 * here): moves a view property from its start value to the final position as a damped spring of
 * the given stiffness and damping ratio, over a ValueAnimator.
 */
package android.support.animation;

import android.animation.ValueAnimator;
import android.view.View;

public class SpringAnimation {

    /** A view property that a spring moves. */
    public abstract static class ViewProperty {
        abstract void set(View view, float value);

        abstract float get(View view);
    }

    public static final ViewProperty TRANSLATION_X = new ViewProperty() {
        void set(View view, float value) { view.setTranslationX(value); }
        float get(View view) { return view.getTranslationX(); }
    };
    public static final ViewProperty TRANSLATION_Y = new ViewProperty() {
        void set(View view, float value) { view.setTranslationY(value); }
        float get(View view) { return view.getTranslationY(); }
    };
    public static final ViewProperty SCALE_X = new ViewProperty() {
        void set(View view, float value) { view.setScaleX(value); }
        float get(View view) { return view.getScaleX(); }
    };
    public static final ViewProperty SCALE_Y = new ViewProperty() {
        void set(View view, float value) { view.setScaleY(value); }
        float get(View view) { return view.getScaleY(); }
    };

    private final View view;
    private final ViewProperty property;
    private final SpringForce spring;
    private Float startValue;

    public SpringAnimation(View view, ViewProperty property, float finalPosition) {
        this.view = view;
        this.property = property;
        this.spring = new SpringForce(finalPosition);
    }

    public SpringAnimation setStartValue(float startValue) {
        this.startValue = startValue;
        return this;
    }

    public SpringForce getSpring() {
        return spring;
    }

    /**
     * Each call starts one more ValueAnimator, even while an earlier one still runs, and it checks
     * no thread. The animation stops after a time set by the damping. The library's start must run
     * on the main thread and does nothing on a running animation. Its animation ends once the
     * spring settles below its thresholds.
     */
    public void start() {
        final float from = startValue != null ? startValue : property.get(view);
        final float to = spring.finalPosition;
        final double omega = Math.sqrt(spring.stiffness);
        final double zeta = spring.dampingRatio;
        // Settled when the envelope e^(-zeta omega t) falls under 0.1 %.
        final double seconds = Math.log(1000) / (Math.max(zeta, 0.05) * omega);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) seconds);
        animator.setDuration((long) (seconds * 1000));
        animator.setInterpolator(null);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double t = (Float) animation.getAnimatedValue();
                double decay;
                if (zeta < 1) {
                    double omegaD = omega * Math.sqrt(1 - zeta * zeta);
                    decay = Math.exp(-zeta * omega * t)
                            * (Math.cos(omegaD * t) + zeta * omega / omegaD * Math.sin(omegaD * t));
                } else {
                    decay = (1 + omega * t) * Math.exp(-omega * t);
                }
                property.set(view, (float) (to + (from - to) * decay));
            }
        });
        property.set(view, from);
        animator.start();
    }
}
