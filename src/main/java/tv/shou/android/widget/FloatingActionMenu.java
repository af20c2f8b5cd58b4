/*
 * Shows one of three action buttons at a time and swaps them with a scale-down, scale-up animation
 * when the selected index changes. The order in items follows layout direction, so indices are
 * positions rather than fixed actions. Clicks lead to broadcasting, after login and device checks,
 * to a caller-supplied listener, or to search. The nested Behavior moves the menu up while a
 * Snackbar overlaps it in a CoordinatorLayout and back down afterwards. setup has to be called
 * before clicks so the activity and listener are set.
 */
package tv.shou.android.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.vec.ngl.NGLScreen;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.record.RecordActivity;
import tv.shou.android.ui.search.SearchActivity;
import tv.shou.android.util.SystemUtils;

/**
 * Lets CoordinatorLayout attach Behavior without the layout XML naming it.
 */
@CoordinatorLayout.DefaultBehavior(FloatingActionMenu.Behavior.class)
public class FloatingActionMenu extends FrameLayout {
    @BindView(R.id.floating_action_broadcast) FloatingButton mFloatingActionBroadcast;
    /**
     * Bound to the upload id; onClick sends its clicks to the listener from setup.
     */
    @BindView(R.id.floating_action_upload) View mFloatingActionSearch;
    @BindView(R.id.floating_action_message) View mFloatingActionMessage;

    private Context context;
    private Activity activity;
    private View.OnClickListener clickListener;

    /**
     * Buttons in display order, filled once in init and indexed by selectItem.
     */
    private List<View> items = new ArrayList<>();
    /**
     * -1 means nothing is selected yet, so the first selection has no outgoing button to hide.
     */
    private int selectedIndex = -1;

    /**
     * Scales from near zero to full size about the view centre; hideAnimation is the reverse. Both
     * instances are shared, so each selection reconfigures the same two objects.
     */
    private ScaleAnimation showAnimation = new ScaleAnimation(0.001f, 1f, 0.001f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
    private ScaleAnimation hideAnimation = new ScaleAnimation(1f, 0.001f, 1f, 0.001f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f);
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_floating_action_menu, this);
        // Binding must follow inflation, since it looks up the inflated ids and attaches the click
        // handlers.
        ButterKnife.bind(this);

        // Right-to-left reverses the list, so index 0 is the message button instead of the
        // broadcast button.
        if (SystemUtils.isRtl()) {
            items.add(mFloatingActionMessage);
            items.add(mFloatingActionSearch);
            items.add(mFloatingActionBroadcast);
        } else {
            items.add(mFloatingActionBroadcast);
            items.add(mFloatingActionSearch);
            items.add(mFloatingActionMessage);
        }
    }

    public void setup(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    public void setBroadcastImageResource(int resId) {
        mFloatingActionBroadcast.setImageResource(resId);
    }

    public void setSelection(int index) {
        // 280 ms in total, which animateSelection splits into a 140 ms hide and a 140 ms show.
        final long duration = 280;
        selectItem(index, duration);
    }

    public void selectItem(final int index, long duration) {
        // Reselecting the current index does nothing; index must be 0 to 2 or items.get throws.
        if (selectedIndex != index) {
            hideAllItems();
            items.get(index).setVisibility(View.VISIBLE);
            animateSelection(index, duration);
            selectedIndex = index;
        }
    }

    private void hideAllItems() {
        for (int i=0 ; i<items.size() ; i++) {
            items.get(i).setVisibility(View.INVISIBLE);
        }
    }

    private void animateSelection(final int index, long duration) {
        // Each phase, hide and show, gets half the duration.
        duration /= 2;
        boolean shouldAnimate = false;
        boolean fade = false;
        // Every item starts invisible; only the new and the previous selection get animations.
        for (int i=0 ; i<items.size() ; i++) {
            final View view = items.get(i);
            view.setVisibility(View.INVISIBLE);

            if (i == index) {
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                        view.clearAnimation();
                        // Set again at the end, though selectItem has already stored it.
                        selectedIndex = index;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                showAnimation.setInterpolator(decelerateInterpolator);
                showAnimation.setDuration(duration);

                view.setAnimation(showAnimation);
                shouldAnimate = true;
            } else if (i == selectedIndex) {
                // The outgoing button is made visible again so its scale-down can be seen.
                view.setVisibility(View.VISIBLE);
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.INVISIBLE);
                        view.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                hideAnimation.setInterpolator(accelerateInterpolator);
                hideAnimation.setDuration(duration);
                view.setAnimation(hideAnimation);
                fade = true;
            }
        }

        // With no previous selection only the show runs; otherwise the show is offset by one half
        // so it starts as the hide ends, e.g. 280 ms gives hide 0–140 and show 140–280.
        if (shouldAnimate) {
            if (!fade) {
                showAnimation.start();
            } else {
                showAnimation.setStartOffset(duration);
                hideAnimation.start();
                showAnimation.start();
            }
        }
    }

    public void showRecording(KeyValueStore keyValueStore) {
        // Forwarded to the broadcast button, which shows a running timer in place of its icon.
        mFloatingActionBroadcast.showRecording(keyValueStore);
    }

    public void hideRecording() {
        mFloatingActionBroadcast.hideRecording();
    }

    @OnClick({R.id.floating_action_broadcast, R.id.floating_action_message, R.id.floating_action_upload})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.floating_action_broadcast:
                // Login is checked first, so a logged-out user always reaches the landing screen
                // before any device check.
                if (!new UserAPI().hasToken()) {
                    LandingActivity.launch(activity, false);
                } else if (!SystemUtils.isAtLeastLollipop() && !NGLScreen.isSupported()) {
                    SystemUtils.openUrl(context, context.getString(R.string.how_to_broadcast));
                } else {
                    RecordActivity.startFromActivity(activity);
                }
                break;
            case R.id.floating_action_upload:
                // Needs setup to have run, or clickListener is null and this throws.
                clickListener.onClick(view);
                break;
            // Message shares the default branch and opens SearchActivity.
            case R.id.floating_action_message:
            default:
                context.startActivity(new Intent(context, SearchActivity.class));
                break;
        }
    }

    /**
     * Returns the Snackbar offset from Behavior, or 0 when the params are not CoordinatorLayout
     * params or another behavior is attached. The parent is cast on the assumption that it owns
     * those params.
     */
    public float getFabTranslationYForSnackbar() {
        CoordinatorLayout.LayoutParams params = getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                ? (CoordinatorLayout.LayoutParams) getLayoutParams() : null;
        if (params != null) {
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            if (behavior instanceof Behavior) {
                return ((Behavior) behavior).computeTranslationY(
                        (CoordinatorLayout) getParent(), FloatingActionMenu.this);
            } else {
                return 0f;
            }
        } else {
            return 0f;
        }
    }

    /**
     * Moves the menu by translation only, never by layout, keeping it above any overlapping
     * Snackbar.
     */
    public static class Behavior extends CoordinatorLayout.Behavior {
        private ValueAnimator animator;
        private float currentTranslationY;

        public Behavior() {}

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent,
                              View child, View dependency) {
            // Makes CoordinatorLayout report changes and removals only for Snackbar layouts.
            return isSnackbarDependency(parent, (FloatingActionMenu) child, dependency);
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent,
                                View child, View dependency) {
            // False tells CoordinatorLayout the child's size and position were not changed; only
            // its translation moves.
            return handleSnackbarShown(parent, (FloatingActionMenu) child, dependency);
        }

        @Override
        public void onDependentViewRemoved(CoordinatorLayout parent,
                                 View child,
                                 View dependency) {
            handleSnackbarRemoved(parent, (FloatingActionMenu) child, dependency);
        }

        /**
         * Checks if the dependency is a {@link Snackbar.SnackbarLayout}.
         * @param parent the parent of the fab
         * @param fab the fab
         * @param dependency the dependency to test
         * @return true if the dependency is a {@link Snackbar.SnackbarLayout}
         */
        public boolean isSnackbarDependency(CoordinatorLayout parent,
                                            FloatingActionMenu fab, View dependency) {
            return dependency instanceof Snackbar.SnackbarLayout;
        }

        /**
         * Moves the fab out of the way of a {@link Snackbar.SnackbarLayout} dependency.
         *
         * @param parent the parent of the fab
         * @param fab the fab
         * @param dependency the dependency to test
         * @return false
         */
        public boolean handleSnackbarShown(CoordinatorLayout parent,
                                           FloatingActionMenu fab, View dependency) {
            if (dependency instanceof Snackbar.SnackbarLayout) {
                animateTranslation(parent, fab, true);
            }
            return false;
        }

        public void handleSnackbarRemoved(CoordinatorLayout parent,
                                          FloatingActionMenu fab, View dependency) {
            if (dependency instanceof Snackbar.SnackbarLayout) {
                // Same path as showing: the target is recomputed from the Snackbars that still
                // overlap.
                animateTranslation(parent, fab, true);
            }
        }

        private void animateTranslation(CoordinatorLayout parent,
                                        final FloatingActionMenu fab, boolean animate) {
            final float targetTranslationY = computeTranslationY(parent, fab);
            // Compared with the last target applied, not the view's real translation, so repeat
            // callbacks with the same target do nothing.
            if (currentTranslationY != targetTranslationY) {
                // Shadows the field with the view's actual translation, which may be
                // mid-animation.
                final float currentTranslationY = ViewCompat.getTranslationY(fab);

                // A running animation is cancelled so two animations never drive the translation
                // at once.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }

                // Animates only when the menu is shown and the move exceeds two thirds of its
                // height: a 56px menu and a 48px Snackbar give 48 > 37.35, so it animates; smaller
                // steps jump.
                if (animate && fab.isShown()
                        && Math.abs(currentTranslationY - targetTranslationY)
                        > (fab.getHeight() * 0.667f)) {

                    // Created once and reused; its update listener keeps the fab from the first
                    // call.
                    if (animator == null) {
                        animator = new ValueAnimator();
                        animator.setInterpolator(
                                new android.support.v4.view.animation.FastOutSlowInInterpolator());

                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                ViewCompat.setTranslationY(fab, (float) animator.getAnimatedValue());
                            }
                        });
                    }

                    animator.setFloatValues(currentTranslationY, targetTranslationY);
                    animator.start();
                } else {
                    ViewCompat.setTranslationY(fab, targetTranslationY);
                }

                this.currentTranslationY = targetTranslationY;
            }
        }

        /**
         * Takes the most negative offset among overlapping Snackbars: one 48 high at translation 0
         * gives -48, sliding in at translation 20 gives -28. The result never exceeds 0, so the
         * menu only moves up.
         */
        private float computeTranslationY(CoordinatorLayout parent, FloatingActionMenu fab) {
            float minOffset = 0.0f;
            final List<View> dependencies = parent.getDependencies(fab);
            for (int i = 0, z = dependencies.size(); i < z; i++) {
                final View view = dependencies.get(i);
                if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(fab, view)) {
                    minOffset = Math.min(minOffset,
                            ViewCompat.getTranslationY(view) - view.getHeight());
                }
            }

            return minOffset;
        }
    }
}
