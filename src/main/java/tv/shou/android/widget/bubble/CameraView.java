/*
 * Shows the front camera's preview in a TextureView clipped to a circle. When the surface texture
 * becomes available the camera opens, the preview size is chosen, the texture is stretched to fill
 * the square view and rotated to match the display, and preview starts. When the surface is
 * destroyed the camera is stopped and released, so it is held only while the view has a surface.
 */
package tv.shou.android.widget.bubble;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;

import java.io.IOException;

import tv.shou.android.R;
import tv.shou.android.util.CameraUtils;
import tv.shou.android.util.Logger;

public class CameraView extends TextureView
        implements TextureView.SurfaceTextureListener {

    private Camera camera;
    private WindowManager windowManager;
    private boolean cameraOpening;
    private int size;

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupOutline();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Preview target is the bubble's inner size in pixels; setSize can change it before the
        // next preview setup.
        size = context.getResources().getDimensionPixelOffset(R.dimen.floating_inner_size);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupOutline() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval outline clips the square preview to a circle.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    private void updateRotation() {
        Display display = windowManager.getDefaultDisplay();
        // Rotation 0 turns the view 90 degrees, 90 gives 0, 180 gives -90 and 270 gives -180.
        if (display.getRotation() == Surface.ROTATION_0) {
            setRotation(90f);
        } else if (display.getRotation() == Surface.ROTATION_90) {
            setRotation(0f);
        } else if (display.getRotation() == Surface.ROTATION_180) {
            setRotation(-90f);
        } else if (display.getRotation() == Surface.ROTATION_270) {
            setRotation(-180f);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateRotation();
    }

    private void configurePreview() {
        Camera.Size size = CameraUtils.getOptimalPreviewSize(
                camera.getParameters().getSupportedPreviewSizes(),
                this.size,
                this.size);

        Camera.Parameters params = camera.getParameters();
        // The size is set and then read back, so the stretch below uses the size the camera
        // actually applied.
        params.setPreviewSize(size.width, size.height);
        camera.setParameters(params);
        Camera.Size prvSize = camera.getParameters().getPreviewSize();

        Matrix matrix = new Matrix();
        // Undoes the squeeze of a non-square frame into the view: a 640x480 preview gets its x
        // scaled by 640 / 480, about 1.33, and a taller one gets its y scaled instead.
        if (prvSize.width > prvSize.height) {
            matrix.postScale((float) prvSize.width / (float) prvSize.height, 1);
        } else {
            matrix.postScale(1, (float) prvSize.height / (float) prvSize.width);
        }
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Returning true tells the TextureView it may release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void openCamera() {
        try {
            // An already open camera is reused; only the preview is set up again.
            if (camera == null) {
                cameraOpening = true;
                camera = Camera.open(CameraUtils.findFrontCameraId());
            }
            startPreview();
        } catch (RuntimeException | IOException e) {
            Logger.errorWithThrowable("CameraView", e);
        }
    }

    private void startPreview() throws IOException {
        if (camera != null) {
            camera.setPreviewTexture(getSurfaceTexture());
            configurePreview();
            updateRotation();
            camera.startPreview();
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
