package tv.shou.android.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

/**
 * A floating window over other apps that holds one TextureView, e.g. for a camera preview. The
 * listener hears when the view's surface is ready and when it is gone. Touches pass through the
 * window to what lies below.
 */
public class OverlayDisplayWindow {

    /** Hears about the window's surface. */
    public interface SurfaceListener {
        void onSurfaceAvailable(SurfaceTexture surface);

        void onSurfaceDestroyed();
    }

    private final WindowManager windowManager;
    private final TextureView textureView;
    private final WindowManager.LayoutParams params;
    private SurfaceListener listener;
    private boolean shown;

    private OverlayDisplayWindow(Context context, int width, int height) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
    }

    /** A window of width x height pixels, not shown yet. */
    public static OverlayDisplayWindow create(Context context, int width, int height) {
        return new OverlayDisplayWindow(context, width, height);
    }

    public void setListener(SurfaceListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!shown) {
            windowManager.addView(textureView, params);
            shown = true;
        }
    }

    /** Removes the window; its surface is destroyed with it. */
    public void hide() {
        if (shown) {
            windowManager.removeView(textureView);
            shown = false;
        }
    }

    public void resize(int width, int height) {
        params.width = width;
        params.height = height;
        if (shown) {
            windowManager.updateViewLayout(textureView, params);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    if (listener != null) {
                        listener.onSurfaceAvailable(surface);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                /** Returning true lets the TextureView release the texture. */
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (listener != null) {
                        listener.onSurfaceDestroyed();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            };
}
