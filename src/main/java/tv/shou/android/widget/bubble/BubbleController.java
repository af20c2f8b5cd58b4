/*
 * Drives a floating bubble in a system overlay window: it adds the bubble, turns raw touches into
 * drag, tap and double-tap gestures, and animates the window between an edge snap spot, a
 * top-right menu spot and a saved restore spot. Touches flow through onTouch, which moves the
 * window directly and posts a delayed handler message that later fires the tap; the gesture
 * callback then opens or closes the menu through animateTo. Bus events from the content panel,
 * codes 0 to 3, flip the docked and expanded flags and resize the bubble. The saved spot lives in
 * position, scale holds the size factor, and the animating flag blocks touches while a move runs.
 */
package tv.shou.android.widget.bubble;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.OvershootInterpolator;

import com.squareup.otto.Subscribe;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.TaggedEvent;
import tv.shou.android.service.RealtimeService;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.widget.floating.FloatingController;

public class BubbleController implements OnKeyListener, OnTouchListener {

    /**
     * The delayed tap message and the double-tap check in isDoubleTap both use this system
     * timeout, so a second press must come within it to count.
     */
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration
            .getDoubleTapTimeout();

    private GestureCallback callback;
    private BubbleHandler handler;
    private ValueAnimator animator;
    private KeyValueStore prefs;

    private Context context;
    private BubbleWindowManager windowHelper;
    private BubbleView bubbleView;
    private BubbleContent content;

    /**
     * Size factor for both the window and the view: 1 at rest, 0.9 of that while pressed, 1.5
     * while expanded, and never above 4 after applyScale.
     */
    private float scale = 1;
    private int bubbleSize, innerSize;
    private boolean attached;
    private boolean docked;
    private boolean expanded;
    private boolean inMenu;
    private boolean animating;
    private boolean scaled;
    private boolean pressed;
    private boolean held;
    private boolean moved;
    private boolean doubleTapped;
    private boolean tapCandidate;

    private int touchSlop;
    private float doubleTapSlopSquared;
    /**
     * Copies of the last down and up events, obtained so they outlive the framework's reuse of the
     * originals; each copy is recycled before it is replaced.
     */
    private MotionEvent previousDown;
    private MotionEvent previousUp;
    private PointF downPoint = new PointF();
    private PointF lastPoint = new PointF();
    private Point screenSize = new Point();
    /**
     * Saved window spot that MOVE_RESTORE returns to; MOVE_TO_MENU stores it, and MOVE_ROTATED and
     * clampPosition adjust it.
     */
    private Point position = new Point();

    public BubbleController(Context context) {
        this.context = context;

        prefs = new KeyValueStore();
        handler = new BubbleHandler(this, Looper.myLooper());
        windowHelper = new BubbleWindowManager(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        bubbleView = new BubbleView(context);
        bubbleView.setOnTouchListener(this);
        bubbleView.setOnKeyListener(this);
        bubbleSize = this.context.getResources().getDimensionPixelSize(
                R.dimen.floating_window_size);
        innerSize = this.context.getResources().getDimensionPixelSize(
                R.dimen.floating_inner_size);

        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        int doubleTapSlop = config.getScaledDoubleTapSlop();
        // Squared once here so isDoubleTap can compare squared distances without a square root.
        doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;

        windowHelper.readScreenSize(screenSize);
        // A tap toggles the menu: opening slides the bubble to the top-right, closing posts event
        // 4 and slides back to the saved spot. The second method runs when onTouch detects a
        // double tap, and it only stops the ring.
        setCallback(new GestureCallback() {
            @Override
            public boolean onTap() {
                if (inMenu) {
                    BusHolder.getBus().post(new TaggedEvent(4));

                    inMenu = false;
                    animateTo(MOVE_RESTORE);
                } else {
                    inMenu = true;
                    animateTo(MOVE_TO_MENU);
                }
                return true;
            }

            @Override
            public boolean onLongPress() {
                bubbleView.stopRing();
                return true;
            }
        });
        // Attached last, after listeners, sizes and screen size are set, so the window is placed a
        // third of the way down the current screen.
        attach();
    }

    public void show(String channel, String url, boolean publish) {
        // Returns once hide has run, so a bubble that has been torn down is not shown again.
        if (!attached) {
            return;
        }

        prefs.putBoolean("key_camera_open", false);
        prefs.putBoolean("key_mic_open", true);

        attach();

        bubbleView.setAvatar(url);

        if (publish) {
            RealtimeService.startJoin(context, channel);
        }
        // Paired with the unregister in destroy; bus events reach onContentEvent only after show.
        BusHolder.getBus().register(this);
        // Starts the five-second timer after which an idle bubble fades to half alpha.
        scheduleFade();
    }

    public void setBreathing(boolean breathing) {
        if (!attached) {
            return;
        }

        bubbleView.setBreathing(breathing);
        if (content != null) {
            content.setPrivacy(breathing, true);
        }
    }

    private void attach() {
        if (attached) {
            return;
        }
        attached = true;
        windowHelper.addBubble(bubbleSize, bubbleSize, screenSize.y / 3, true,
                bubbleView);
    }

    private void hide() {
        if (!attached) {
            return;
        }
        attached = false;
        windowHelper.removeView(bubbleView);
        FloatingController.getInstance().stop();
    }

    private void ensureContent(boolean animate) {
        if (content == null) {
            content = new BubbleContent();
            content.attach(context);
        }
        content.show();
        // Created without animation, the panel counts as docked at once; otherwise docked waits
        // for event 0 in onContentEvent.
        docked = !animate;
    }

    private void releaseContent(boolean animate) {
        if (content != null) {
            content.dismiss(animate);
            // Cleared so the next ensureContent builds a fresh panel rather than reusing a
            // dismissed one.
            content = null;
        }
    }

    public void destroy() {
        if (content != null) {
            // Counters are read here, before releaseContent clears the content reference below.
            ShouApplication.logEventWithParams(context, "broadcast_floating", new String[] {
                    "camera", "privacy", "mute", "message"
            }, content.getCounters());
        }
        hide();
        releaseContent(true);
        BusHolder.getBus().unregister(this);
    }

    public void onConfigChanged(Configuration config) {
        windowHelper.readScreenSize(screenSize);

        if (content != null) {
            // The panel is dropped and, if docked, rebuilt so it is laid out for the new screen
            // size.
            releaseContent(true);

            // Recreate if docked
            if (docked) {
                ensureContent(false);
            }
        }
        if (attached) {
            LayoutParams lp = (LayoutParams) bubbleView.getLayoutParams();

            // Snap
            if (!docked) {
                // Rescales y by the new height over width; turning 1080x1920 into 1920x1080 maps y
                // 900 to 900 * 1080 / 1920 = 506.
                lp.y = lp.y * screenSize.y / screenSize.x;
                bubbleView.setLayoutParams(lp);
                snapToEdge();
            } else {
                // Move top-right
                lp.x = screenSize.x - bubbleView.getWidth();
                lp.y = 0;
                bubbleView.setLayoutParams(lp);
                animateTo(MOVE_ROTATED);
            }
            // Adjusts only the saved restore spot, moving its x onto the edge it was already on
            // for the current expanded state.
            clampPosition();
        }
    }

    @Subscribe
    public void onContentEvent(TaggedEvent event) {
        // Code 0 marks the panel docked, 1 undocks and slides back, 2 expands the bubble to 1.5
        // times and 3 shrinks it back to normal.
        if (event.code == 0) {
            docked = true;

            // Sanity - ensure position
            Point p = windowHelper.getPosition(bubbleView);
            // If the menu is open but the window drifted from the top-right corner, it is put back
            // there without animation.
            if (inMenu &&
                    (p.y != 0 || p.x != screenSize.x - bubbleView.getWidth())) {
                windowHelper.moveView(bubbleView, screenSize.x
                        - bubbleView.getWidth(), 0);
            }
        } else if (event.code == 1) {
            docked = false;
            inMenu = false;
            animateTo(MOVE_RESTORE);
        } else if (event.code == 2) {
            expanded = true;
            bubbleView.showContent();
            scale = 1.5f;
            // resetScale clamps with a floor of 1, so 1.5 passes through unchanged and the window
            // grows to 1.5 times bubbleSize.
            resetScale();
            animateEdge(true);
        } else if (event.code == 3) {
            expanded = false;
            bubbleView.showBubble();
            scale = 1f;
            resetScale();
            animateEdge(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true swallows every touch while a move animation runs, so drags cannot fight
        // the animator.
        if (animating) {
            return true;
        }
        boolean consumed = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pending message 0 means the previous press ended within the double-tap timeout
                // and its tap has not fired yet; removing it stops that tap.
                boolean hasTapPending = handler.hasMessages(0);
                if (hasTapPending) {
                    handler.removeMessages(0);
                }
                // A double tap needs both earlier events, a pending tap and the time and distance
                // checks in isDoubleTap.
                if (previousDown != null && previousUp != null &&
                        hasTapPending && isDoubleTap(previousDown, previousUp, event)) {
                    doubleTapped = true;
                    // Stops any move still in progress and detaches its listener so it can no
                    // longer move the window.
                    if (animator != null) {
                        animator.cancel();
                        animator.removeAllUpdateListeners();
                    }
                    if (callback != null) {
                        consumed = callback.onLongPress();
                    }
                } else {
                    doubleTapped = false;
                    // Schedules the tap; dispatchMessage fires it after the timeout unless a
                    // second press or a drag removes it first.
                    handler.sendEmptyMessageDelayed(0, DOUBLE_TAP_TIMEOUT);
                }

                if (previousDown != null) {
                    previousDown.recycle();
                }
                previousDown = MotionEvent.obtain(event);
                pressed = true;
                held = false;
                tapCandidate = true;
                // Any press wakes the bubble to full alpha and cancels the idle fade.
                bubbleView.animate().alpha(1f);
                handler.removeMessages(MSG_IDLE);
                if (!inMenu) {
                    // Press feedback: a scale of 1 becomes 0.9, undone by dividing by 0.9 on up or
                    // cancel.
                    scale *= 0.9f;
                    applyScale(false, false);
                    scaled = true;
                }
                downPoint.set(event.getRawX(), event.getRawY());
                lastPoint.set(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float dx = rawX - lastPoint.x;
                    float dy = rawY - lastPoint.y;
                    if (!inMenu) {
                        // Moves the window by the change since the last event, in raw screen
                        // coordinates, since view-relative ones shift as the window itself moves.
                        Point p = windowHelper.getPosition(bubbleView);
                        windowHelper.moveView(bubbleView, (int) dx + p.x,
                                (int) dy + p.y);
                    }

                    // Check candidate
                    float dxFromDown = rawX - downPoint.x;
                    float dyFromDown = rawY - downPoint.y;
                    // Measured from the down point: once either axis passes the touch slop, the
                    // gesture is a drag and the pending tap is dropped.
                    if (Math.abs(dxFromDown) > touchSlop || Math.abs(dyFromDown) > touchSlop) {
                        tapCandidate = false;
                        handler.removeMessages(0);
                        moved = true;
                    }

                    lastPoint.set(rawX, rawY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                // The scaled flag makes sure the press shrink is undone only once.
                if (!inMenu && scaled) {
                    scaled = false;
                    scale /= 0.9f;
                    applyScale(false, false);
                }
                pressed = false;
                tapCandidate = false;
                handler.removeMessages(0);
                if (moved && !inMenu) {
                    snapToEdge();
                }
                moved = false;
                break;
            case MotionEvent.ACTION_UP:
                // Copied before the handling below and stored as previousUp at the end, for the
                // next double-tap check.
                MotionEvent last = MotionEvent.obtain(event);
                if (!inMenu && scaled) {
                    scaled = false;
                    scale /= 0.9f;
                    applyScale(false, false);
                }
                pressed = false;
                // held becomes true only if the tap timeout passed while the finger was down;
                // otherwise the delayed message calls onTap itself after release.
                if (held && !doubleTapped && tapCandidate && callback != null && !moved) {
                    consumed = callback.onTap();
                } else {
                    consumed = false;
                }

                if (previousUp != null) {
                    previousUp.recycle();
                }
                previousUp = last;
                if (moved && !inMenu) {
                    snapToEdge();
                }
                moved = false;
                break;
        }
        return consumed;
    }

    private void animateEdge(boolean right) {
        // With bubbleSize 120 the window widens from 120 to 180, so moving x left by 60 on expand
        // keeps its right edge in place, and moving it right by 60 on shrink undoes that.
        float offset = 0.5f * bubbleSize;
        LayoutParams lp = (LayoutParams) bubbleView.getLayoutParams();
        if (right) {
            lp.x = (int) (lp.x - offset);
        } else {
            lp.x = (int) (lp.x + offset);
        }
        bubbleView.setLayoutParams(lp);
        windowHelper.updateLayout(bubbleView, lp);

        clampPosition();
    }

    private void clampPosition() {
        if (expanded) {
            // With bubbleSize 120 and innerSize 80, offset is 30: expanded x is -30 on the left or
            // width - 150 on the right; otherwise -30 or width - 90.
            float offset = ((bubbleSize - innerSize) * 1.5f) / 2f;
            if (position.x < 0) {
                position.x = (int) -offset;
            } else {
                position.x = (int) (screenSize.x - ((bubbleSize * 1.5f) - offset));
            }
        } else {
            if (position.x < 0) {
                position.x = (int) (-bubbleSize * 0.25f);
            } else {
                position.x = (int) (screenSize.x - (bubbleSize * 0.75f));
            }
        }
    }

    private void applyScale(boolean clamp, boolean animate) {
        // A clamp lifts scale to at least 1; without one the press value 0.9 is kept; in either
        // branch order, values above 4 are cut to 4.
        if (clamp && scale < 1f) {
            scale = 1f;
        } else if (scale > 4f) {
            scale = 4f;
        }

        // Resize the bubble window
        windowHelper.setViewScale(bubbleView, scale, bubbleSize);

        // Scale the bubble view itself
        bubbleView.setScale(scale);
        if (animate) {
            // Event 5 carries the new scale; every call shown passes false, so it is not posted
            // from here.
            BusHolder.getBus().post(new TaggedEvent(5, scale));
        }
    }

    private void resetScale() {
        applyScale(true, false);
    }

    private void scheduleFade() {
        bubbleView.animate().alpha(1f);
        handler.removeMessages(MSG_IDLE);
        handler.sendEmptyMessageDelayed(MSG_IDLE, 5000L);
    }

    // Check if the new down event completes a double tap
    private boolean isDoubleTap(MotionEvent last, MotionEvent current,
            MotionEvent next) {
        // Compares the previous down with the new down (distance under the double-tap slop) and
        // the previous up with the new down (gap within the timeout); tapCandidate still holds the
        // previous gesture's value here.
        return tapCandidate
                && (next.getEventTime() - current.getEventTime() <= DOUBLE_TAP_TIMEOUT)
                && ((int) last.getX() - (int) next.getX()) *
                ((int) last.getX() - (int) next.getX())
                +
                ((int) last.getY() - (int) next.getY())
                        * ((int) last.getY() - (int) next.getY()) < doubleTapSlopSquared;
    }

    private void snapToEdge() {
        animateTo(MOVE_SNAP);
    }

    private void animateTo(int edge) {
        // Set before anything else so onTouch ignores touches until the end or cancel listener
        // clears it.
        animating = true;

        Point point = windowHelper.getPosition(bubbleView);
        int endX, endY = 0;
        if (edge == MOVE_ROTATED) {
            // Rescales the saved y for the turned screen and sends the window to the top-right
            // corner.
            position.y = position.y * screenSize.y / screenSize.x;
            endX = screenSize.x - bubbleView.getWidth();
        } else {
            if (edge == MOVE_RESTORE) {
                endX = position.x;
                endY = position.y;
            } else {
                // Side is chosen by the window centre: on a 1080-wide screen a 120-wide window at
                // x 400 has centre 460, under 540, so it snaps left.
                boolean alignLeft = point.x + bubbleView.getWidth() / 2 < screenSize.x / 2;
                if (edge == MOVE_TO_MENU) {
                    // Stores the copy from getPosition, so the later restore returns exactly to
                    // where the menu was opened from.
                    position = point;
                    endX = screenSize.x - bubbleView.getWidth();
                } else {
                    // Only a snap clamps y; the menu and rotated targets use y 0 and the restore
                    // target uses the saved y.
                    endY = computeY(point);

                    float offset = ((bubbleSize - innerSize) * 1.5f) / 2f;
                    if (alignLeft) {
                        if (expanded) {
                            endX = (int) -offset;
                        } else {
                            endX = (int) (-bubbleView.getWidth() * 0.25f);
                        }
                    } else {
                        if (expanded) {
                            endX = (int) (screenSize.x - ((bubbleSize * 1.5f) - offset));
                        } else {
                            endX = (int) (screenSize.x - bubbleSize * 0.75f);
                        }
                    }
                }
            }
        }
        final Point start = point;
        final int adjEnd = endX;
        final int adjEndY = endY;
        animator = ValueAnimator.ofFloat(0f, 1f);
        // The overshoot makes the fraction pass 1 before settling, so the window briefly goes past
        // its target and springs back.
        animator.setInterpolator(new OvershootInterpolator(1.3f));
        animator.setDuration(500L);
        animator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int x = start.x
                        + (int) (animation.getAnimatedFraction() * (adjEnd - start.x));
                int y = start.y
                        + (int) (animation.getAnimatedFraction() * (adjEndY - start.y));
                // Skips updates once the window has been removed, such as when hide runs mid-move.
                if (bubbleView.isAttachedToWindow()) {
                    windowHelper.moveView(bubbleView, x, y);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (MOVE_TO_MENU == edge) {
                    // Builds the panel as the menu move starts, with docked set true at once since
                    // it is created without animation.
                    ensureContent(false);
                }
            };

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // After any move outside the menu, the idle fade timer starts again.
                if (!inMenu)
                    scheduleFade();
            };

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                if (!inMenu)
                    scheduleFade();
            };
        });
        animator.start();
    }

    private int computeY(Point point) {
        // With bubbleSize 120 and innerSize 80, extra is 20: y -50 becomes -20, or -30 when
        // expanded, and a window past the bottom is moved up to fit.
        float extra = (bubbleSize - innerSize) / 2;
        if (expanded && point.y < -(extra * 1.5f)) {
            return (int) -(extra * 1.5f);
        } else if (!expanded && point.y < -extra) {
            return (int) -extra;
        } else if (point.y + bubbleView.getHeight() > screenSize.y) {
            return screenSize.y - bubbleView.getHeight();
        }
        return point.y;
    }

    private void dispatchMessage(Message message) {
        switch (message.what) {
            case MSG_DOUBLE_TAP:
                if (callback != null) {
                    // A finger already lifted means the tap ended, so it fires now; a finger still
                    // down sets held and the tap fires on release.
                    if (!pressed) {
                        callback.onTap();
                    } else {
                        held = true;
                    }
                }
                break;
            case MSG_IDLE:
                // Fades to half alpha only when no menu is open and the bubble is not expanded.
                if (attached && !inMenu && !expanded) {
                    bubbleView.animate().alpha(0.5f);
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back while the menu is open closes it and returns the bubble to its saved spot; other
        // keys pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && inMenu) {
            inMenu = false;
            animateTo(MOVE_RESTORE);
            return true;
        }
        return false;
    }

    private void setCallback(GestureCallback cb) {
        callback = cb;
    }

    private static final int MSG_DOUBLE_TAP = 0;
    private static final int MSG_IDLE = 1;

    // Targets for animateTo
    private static final int MOVE_SNAP = 0;
    private static final int MOVE_TO_MENU = 1;
    private static final int MOVE_RESTORE = 2;
    private static final int MOVE_ROTATED = 3;

    /**
     * Receives the gestures found in onTouch; the constructor installs the only implementation
     * shown.
     */
    interface GestureCallback {
        /**
         * Called when a tap was detected.
         * 
         * @return true if the tap was handled.
         */
        boolean onTap();

        /**
         * Called when a double tap was detected.
         * 
         * @return true if the double tap was handled.
         */
        boolean onLongPress();
    }

    private static final class BubbleHandler extends
            WeakHandler<BubbleController> {

        BubbleHandler(BubbleController controller, Looper looper) {
            super(controller, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() may yield null, in which case the message is dropped.
            BubbleController controller = get();
            if (controller != null) {
                controller.dispatchMessage(msg);
            }
        }
    }
}
