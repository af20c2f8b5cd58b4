/*
 * Opens a camera once the texture view's surface is ready and shows its preview full screen, with
 * the screen kept on and the system bars hidden. The camera is opened from the surface callback
 * and reopened from onResume when the surface is still available. It is released in onPause or
 * when the surface is destroyed, and camera is set back to null each time so that a later resume
 * knows to reopen it.
 */
package com.zenmelix.shou;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import io.vec.util.AutoFitTextureView;
import io.vec.util.CameraUtil;
import io.vec.util.Logger;

import java.io.IOException;

/**
 * Full-screen activity that opens the camera and shows its preview on a texture view,
 * holding the camera until the activity pauses or the surface is destroyed.
 */
public class FakeCamera extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Null whenever no camera is held; onResume relies on that to decide whether to reopen.
     */
    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is added to the window before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        cameraView = new AutoFitTextureView(this);
        cameraView.setSurfaceTextureListener(this);

        setContentView(cameraView);
        enterImmersiveMode();
    }

    private AutoFitTextureView cameraView;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Camera.open() with no argument returns null on a device without a back-facing camera, so
        // the fallback opens the id that CameraUtil finds.
        camera = Camera.open();
        if (camera == null) {
            camera = Camera.open(CameraUtil.findAvailableCameraId());
        }
        try {
            if (camera != null) {
                camera.setPreviewTexture(surface);
                camera.startPreview();
                // The view's aspect ratio is set to the surface's width and height only after the
                // preview has started.
                cameraView.setAspectRatio(width, height);
            }
        } catch (IOException e) {
            // On failure the camera stays open; it is released when the activity pauses or the surface is destroyed.
            Logger.error("FakeCamera", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The camera is released here and in onPause, not in onDestroy.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true tells the TextureView that it may release the surface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enterImmersiveMode() {
        // Flags are ORed onto the current visibility so existing bits are kept, and each is added
        // only from the API level that defines it; on API 16, for example, navigation is hidden
        // and fullscreen is set, but sticky immersive is not.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= 14) {
            flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            flags = flags | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that survived a pause is not reported as available again, so resume reopens
        // the camera by calling the callback directly with the view's current size.
        if (camera == null && cameraView.isAvailable()) {
            onSurfaceTextureAvailable(cameraView.getSurfaceTexture(), cameraView.getWidth(), cameraView.getHeight());
        }
    }

    @Override
    protected void onPause() {
        // Releasing here frees the camera for other apps while this activity is in the background.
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
