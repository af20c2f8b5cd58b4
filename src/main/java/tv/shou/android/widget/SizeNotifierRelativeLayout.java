/*
 * A RelativeLayout that measures the soft keyboard height on every layout pass, hands it to a
 * listener, and paints a background drawable itself. The height computed in notifyDelegate is kept
 * in a field that onDraw also uses, so a plain bitmap is scaled over the view plus the keyboard
 * area. A bottom clip can leave a strip at the bottom unpainted.
 */
package tv.shou.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import io.vec.util.DeviceInfo;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.SystemUtils;

public class SizeNotifierRelativeLayout extends RelativeLayout {

    private Rect visibleFrame = new Rect();
    private Drawable backgroundImage;
    private int keyboardHeight;
    private KeyboardListener delegate;

    private int bottomClip;

    private Context context;

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // RelativeLayout does not call onDraw unless this flag is cleared, and the background is
        // drawn only there.
        setWillNotDraw(false);
    }

    public void setBackgroundImage(Drawable bitmap) {
        backgroundImage = bitmap;
    }

    public Drawable getBackgroundImage() {
        return backgroundImage;
    }

    public void setDelegate(KeyboardListener delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        notifyDelegate();
        super.onLayout(changed, l, t, r, b);
    }

    public int getKeyboardHeight() {
        View rootView = getRootView();
        getWindowVisibleDisplayFrame(visibleFrame);

        // The status bar is subtracted only when the visible frame does not begin at 0. Example:
        // root 1920, status bar 72, no nav bar, frame 72 to 1920 gives 1848 - 1848 = 0; frame 72
        // to 1100 gives 820.
        int usableViewHeight = rootView.getHeight() - (visibleFrame.top != 0 ?
                StatusBarUtils.getStatusBarHeight(context) : 0)
                - SystemUtils.getNavigationBarHeight(context, rootView);
        return usableViewHeight - (visibleFrame.bottom - visibleFrame.top);
    }

    public void notifyDelegate() {
        if (delegate != null) {
            // This field is written only when a delegate exists, but onDraw always uses it.
            keyboardHeight = getKeyboardHeight();
            final boolean isLandscape = DeviceInfo.getScreenSize(context).x > DeviceInfo.getScreenSize(context).y;
            // Posting defers the callback until after the current layout; the second null check
            // covers a delegate removed in the meantime.
            post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onKeyboardChanged(keyboardHeight, isLandscape);
                    }
                }
            });
        }
    }

    public void setBottomClip(int value) {
        bottomClip = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a background set, only ColorDrawable and BitmapDrawable are painted; any other type
        // leaves the view unpainted, since super.onDraw is skipped.
        if (backgroundImage != null) {
            if (backgroundImage instanceof ColorDrawable) {
                if (bottomClip != 0) {
                    canvas.save();
                    canvas.clipRect(0, 0, getMeasuredWidth(), getMeasuredHeight() - bottomClip);
                }

                backgroundImage.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                backgroundImage.draw(canvas);

                if (bottomClip != 0) {
                    canvas.restore();
                }
            } else if (backgroundImage instanceof BitmapDrawable) {
                if (((BitmapDrawable) backgroundImage).getTileModeX() == Shader.TileMode.REPEAT) {
                    canvas.save();
                    // A scale of 2/density fixes the tile size on screen; the bounds are divided
                    // by it so they still fill the view, e.g. density 2 gives scale 1 and
                    // unchanged bounds.
                    float scale = 2.0f / context.getResources().getDisplayMetrics().density;
                    canvas.scale(scale, scale);
                    backgroundImage.setBounds(0, 0, (int) Math.ceil(getMeasuredWidth() / scale), (int) Math.ceil(getMeasuredHeight() / scale));
                    backgroundImage.draw(canvas);
                    canvas.restore();
                } else {
                    float scaleX = (float) getMeasuredWidth() / (float) backgroundImage.getIntrinsicWidth();
                    float scaleY = (float) (getMeasuredHeight() + keyboardHeight) / (float) backgroundImage.getIntrinsicHeight();
                    // Taking the larger factor means the image never leaves a gap across the width
                    // or across the view plus keyboard. Example: view 1000x800, keyboard 0, image
                    // 500x500 gives scale 2 and a 1000x1000 image at y -100.
                    float scale = scaleX < scaleY ? scaleY : scaleX;
                    int width = (int) Math.ceil(backgroundImage.getIntrinsicWidth() * scale);
                    int height = (int) Math.ceil(backgroundImage.getIntrinsicHeight() * scale);
                    int x = (getMeasuredWidth() - width) / 2;
                    int y = (getMeasuredHeight() - height + keyboardHeight) / 2;

                    if (bottomClip != 0) {
                        canvas.save();
                        canvas.clipRect(0, 0, width, getMeasuredHeight() - bottomClip);
                    }

                    backgroundImage.setBounds(x, y, x + width, y + height);
                    backgroundImage.draw(canvas);

                    if (bottomClip != 0) {
                        canvas.restore();
                    }
                }
            }
        } else {
            super.onDraw(canvas);
        }
    }

    public interface KeyboardListener {
        void onKeyboardChanged(int keyboardHeight, boolean isWidthGreater);
    }
}
