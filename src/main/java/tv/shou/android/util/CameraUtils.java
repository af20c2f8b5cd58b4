package tv.shou.android.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for the front camera: finding and opening it, turning its preview with the display and
 * choosing a preview size.
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    /** Sizes whose aspect differs from the target by less than this count as matching. */
    private static final double ASPECT_TOLERANCE = 0.1;

    /** The id of the first front-facing camera, or -1 when the device has none. */
    public static int findFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Opens the front camera with its preview turned to the current display rotation. Null when
     * there is no front camera; Camera.open throws when the camera is in use.
     */
    public static Camera openFrontCamera(Context context) {
        int cameraId = findFrontCameraId();
        if (cameraId == -1) {
            return null;
        }
        Camera camera = Camera.open(cameraId);
        if (camera != null) {
            setCameraDisplayOrientation(context, cameraId, camera);
        }
        return camera;
    }

    /**
     * Turns the preview so that it stands upright on the display. The front camera's image is
     * mirrored, so its angle is mirrored too.
     */
    public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The supported size closest to width x height. Camera sizes are given landscape, so the
     * target is compared by its longer over its shorter side. Among sizes of a matching aspect the
     * one whose shorter side is closest wins; when none matches, the closest shorter side wins.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        double targetRatio = (double) longSide / shortSide;

        Camera.Size optimal = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            int diff = Math.abs(Math.min(size.width, size.height) - shortSide);
            if (diff < minDiff) {
                optimal = size;
                minDiff = diff;
            }
        }

        if (optimal == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int diff = Math.abs(Math.min(size.width, size.height) - shortSide);
                if (diff < minDiff) {
                    optimal = size;
                    minDiff = diff;
                }
            }
        }
        return optimal;
    }
}
