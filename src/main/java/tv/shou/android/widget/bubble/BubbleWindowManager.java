/*
 * Wraps the system window manager for the overlay bubble: it adds a window with overlay flags,
 * reads the screen size, and moves, resizes or removes that window by rewriting its layout params.
 * Each position or size change writes lp and then pushes it with updateViewLayout, so callers must
 * only pass views added through addView.
 */
package tv.shou.android.widget.bubble;

import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class BubbleWindowManager {

    private WindowManager windowManager;

    public BubbleWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void readScreenSize(Point out) {
        windowManager.getDefaultDisplay().getSize(out);
    }

    public void addView(int w, int h, int x, int y, boolean touchable, View child, int gravity,
            int type) {
        // A non-touchable window lets touches fall through to what lies under it.
        int flags = touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // No-limits lets the window hang past the screen edge, as the negative x used for the
        // bubble needs; not-focusable keeps key focus with the app beneath.
        LayoutParams lp = new LayoutParams(w, h, type,
                LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_FOCUSABLE
                        | flags,
                PixelFormat.TRANSLUCENT);
        lp.gravity = gravity;
        lp.x = x;
        lp.y = y;
        windowManager.addView(child, lp);
    }

    public void addBubble(int size, int bubbleSize, int y, boolean touchable, View child) {
        // A quarter of the bubble starts off the left edge, the same spot clampPosition uses for a
        // resting bubble on the left.
        int x = (int) (-size * 0.25f);
        // From Android O on, overlays must use the application overlay type; older versions use
        // the system alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addView(size, bubbleSize, x, y, touchable, child, Gravity.TOP | Gravity.START,
                    LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            addView(size, bubbleSize, x, y, touchable, child, Gravity.TOP | Gravity.START,
                    LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    public void removeView(View child) {
        // A view that is not in a window has no parent, so a second removal is skipped.
        if (child.getParent() != null) {
            windowManager.removeView(child);
        }
    }

    /**
     * Update the layout of a view managed by the window manager.
     */
    public void updateLayout(View child, LayoutParams lp) {
        windowManager.updateViewLayout(child, lp);
    }

    /**
     * @param child Child whose layout params must be of type {@link LayoutParams}.
     * @return The position of a view that should be managed by the window
     *         manager.
     */
    public Point getPosition(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Returns a new Point, so changing it does not move the window; use moveView for that.
        return new Point(lp.x, lp.y);
    }

    public void setViewScale(View child, float scale, int size) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Truncates to whole pixels: size 120 at scale 0.9 gives 108.
        lp.width = (int) (size * scale);
        lp.height = (int) (size * scale);
        windowManager.updateViewLayout(child, lp);
    }

    public void moveView(View child, int x, int y) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        lp.x = x;
        lp.y = y;
        windowManager.updateViewLayout(child, lp);
    }
}
