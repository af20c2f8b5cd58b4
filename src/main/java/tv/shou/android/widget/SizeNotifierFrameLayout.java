/*
 * A FrameLayout that works out on each layout pass how much of the window the soft keyboard
 * covers, reports it to a listener, and draws its own background. onLayout calls notifyDelegate,
 * which stores the keyboard height in a field and posts the callback. onDraw reads that same field
 * to size a non-tiled bitmap over the view plus the keyboard area. A bottom clip keeps a strip at
 * the bottom free of the color or plain bitmap background.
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
import android.widget.FrameLayout;

import io.vec.util.DeviceInfo;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.SystemUtils;

public class SizeNotifierFrameLayout extends FrameLayout {

    private Rect visibleFrame = new Rect();
    private Drawable backgroundImage;
    private int keyboardHeight;
    private KeyboardListener delegate;

    private int bottomClip;

    private Context context;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
        this.context = context;
        // FrameLayout skips onDraw by default; without this the background image is never drawn.
        setWillNotDraw(false);
    }

    public SizeNotifierFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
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

        // Root height less the status bar (counted only when the visible frame does not start at
        // 0) and the navigation bar; whatever of that lies outside the visible frame counts as
        // keyboard. Example: root 1920, status bar 72, no nav bar, frame 72 to 1000 gives 1848 -
        // 928 = 920.
        int usableViewHeight = rootView.getHeight() - (visibleFrame.top != 0 ?
                StatusBarUtils.getStatusBarHeight(context) : 0)
                - SystemUtils.getNavigationBarHeight(context, rootView);
        return usableViewHeight - (visibleFrame.bottom - visibleFrame.top);
    }

    public void notifyDelegate() {
        if (delegate != null) {
            // keyboardHeight is refreshed only while a delegate is set, yet onDraw always reads
            // it.
            keyboardHeight = getKeyboardHeight();
            final boolean isLandscape = DeviceInfo.getScreenSize(context).x > DeviceInfo.getScreenSize(context).y;
            // The callback is posted so it runs after this layout pass; the delegate is checked
            // again because it may be cleared by then.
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
        // Drawables other than ColorDrawable and BitmapDrawable draw nothing here, and
        // super.onDraw is skipped for them.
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
                    // Tiles are drawn at a scale of 2/density, so the bounds grow by the inverse
                    // to still cover the view: at density 3 a 1080-wide view gets bounds 1620
                    // wide.
                    float scale = 2.0f / context.getResources().getDisplayMetrics().density;
                    canvas.scale(scale, scale);
                    backgroundImage.setBounds(0, 0, (int) Math.ceil(getMeasuredWidth() / scale), (int) Math.ceil(getMeasuredHeight() / scale));
                    backgroundImage.draw(canvas);
                    canvas.restore();
                } else {
                    float scaleX = (float) getMeasuredWidth() / (float) backgroundImage.getIntrinsicWidth();
                    float scaleY = (float) (getMeasuredHeight() + keyboardHeight) / (float) backgroundImage.getIntrinsicHeight();
                    // The larger factor makes the image cover both the width and the view height
                    // plus the keyboard height, centered on that taller area. Example: view
                    // 1080x1000, keyboard 800, image 720x1280 gives scale 1.5, so 1080x1920 at x
                    // 0, y -60.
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
