/*
 * Shows a full-screen live camera preview on a texture view, keeping the screen on and the system
 * bars hidden. The camera opens when the view's surface becomes available and is released when the
 * surface is destroyed or the activity pauses. onResume reopens the camera when the surface
 * already exists, because the available callback is not called again for that surface.
 */
package tv.shou.android.ui.record;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

import tv.shou.android.util.CameraUtils;
import tv.shou.android.util.Logger;
import io.vec.util.AutoFitTextureView;

public class FakeCamera extends Activity implements TextureView.SurfaceTextureListener {
    private Camera camera;
    private AutoFitTextureView previewView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is added to the window before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        previewView = new AutoFitTextureView(this);
        previewView.setSurfaceTextureListener(this);

        setContentView(previewView);

        hideSystemUi();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Camera.open() returns null when the device has no back-facing camera, so the id from
            // CameraUtils.findFrontCameraId is tried next. Any failure to open or attach the
            // camera is logged and leaves no preview.
            camera = Camera.open();
            if (camera == null) {
                camera = Camera.open(CameraUtils.findFrontCameraId());
            }

            if (camera != null) {
                camera.setPreviewTexture(surface);
                camera.startPreview();

                // The aspect ratio comes from the surface size passed in. For example, 1080 by
                // 1920 gives 1080:1920.
                previewView.setAspectRatio(width, height);
            }
        } catch (RuntimeException e) {
            Logger.errorWithThrowable(FakeCamera.class.getSimpleName(), e);
        } catch (IOException e) {
            Logger.errorWithThrowable(FakeCamera.class.getSimpleName(), e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is stopped and released before returning true, which lets the view release
        // the texture.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void hideSystemUi() {
        // The flags are ORed into the current visibility, so flags already set are kept. Immersive
        // sticky lets a swipe show the bars briefly.
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens only when onPause released the camera while the surface still exists, since the
        // available callback will not fire again.
        if (camera == null && previewView.isAvailable()) {
            onSurfaceTextureAvailable(previewView.getSurfaceTexture(), previewView.getWidth(),
                    previewView.getHeight());
        }
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera for other apps while this one is in the background.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
