/*
 * Shows a floating camera preview window and a protection overlay for other components, which
 * drive it through the static helpers at the end. Each helper starts the service with an action.
 * onStartCommand turns the action into a message code, and dispatchMessage, on the main looper,
 * opens or dismisses the preview or shows or hides the overlay. The camera opens once the window
 * offers a drawing surface, either a SurfaceTexture or a SurfaceHolder, and is released when the
 * window closes. The preview size is worked out from the screen each time the camera is enabled.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import io.vec.util.WeakHandler;
import io.vec.util.CameraUtil;
import io.vec.util.DeviceUtil;
import io.vec.util.PreviewWindow;
import io.vec.util.widget.ProtectionOverlay;

import java.io.IOException;

import tv.shou.android.R;

public class BubbleService extends Service {

    private final IBinder binder = new BubbleBinder();

    private final class BubbleHandler extends WeakHandler<BubbleService> {
        public BubbleHandler(BubbleService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message message) {

            BubbleService owner = getOwner();
            if (owner != null) {
                owner.dispatchMessage(message);
            }
        }

    }

    public class BubbleBinder extends Binder {

    }

    private Camera camera;
    private volatile BubbleHandler messageHandler;
    private PreviewWindow preview;
    private ProtectionOverlay overlay;
    private int previewWidth = 0;
    private int previewHeight = 0;


    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler runs on the main looper, so the window and camera work in dispatchMessage
        // happens on the UI thread.
        messageHandler = new BubbleHandler(this, Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.zenmelix.shou.action.camera.enable")) {
                int w = DeviceUtil.getScreenSize(this).x;
                int h = DeviceUtil.getScreenSize(this).y;

                // preview width is a fraction of the shorter screen side, with a 3:4 aspect ratio
                int ratio = getResources().getInteger(R.integer.camera_width_divider);
                // The width is the shorter screen side divided by a resource divider, and the
                // height is four thirds of that width. For example, with a divider of 4 on a
                // 1080x1920 screen, the width is 270 and the height is 270*4 = 1080, then 1080/3 =
                // 360. The multiplication comes before the division, so less is lost to integer
                // rounding.
                if (w < h) previewWidth = w / ratio;
                else previewWidth = h / ratio;
                previewHeight = previewWidth * 4/3;

                messageHandler.sendEmptyMessage(3);
            } else if (TextUtils.equals(action, "com.zenmelix.shou.action.camera.disable")) {
                messageHandler.sendEmptyMessage(4);
            } else if (TextUtils.equals(action, "com.zenmelix.shou.action.protection.enable")) {
                messageHandler.sendEmptyMessage(7);
            } else if (TextUtils.equals(action, "com.zenmelix.shou.action.protection.disable")) {
                messageHandler.sendEmptyMessage(8);
            }
        }

        // START_NOT_STICKY means a killed service is not recreated until another helper starts it
        // again.
        return START_NOT_STICKY;
    }

    private synchronized void dispatchMessage (Message message) {
        switch (message.what) {
            case 3:
                startPreview();
                break;

            case 4:
                releasePreview();
                break;

            case 7:
                showOverlay();
                break;

            case 8:
                hideOverlay();
                break;

            default:
                break;
        }
    }

    /**
     * Dismisses the floating window. The camera itself is released by stopCamera, called from the
     * window's onClose callback.
     */
    private void releasePreview() {
        if (preview != null) {
            preview.dismiss();
            preview = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePreview();
        hideOverlay();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only acts while a camera is open. Portrait keeps the window taller than wide; landscape
        // swaps the two sides.
        if (camera != null) {
            CameraUtil.setDisplayOrientation(this, CameraUtil.getCameraId(), camera);

            if (preview != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    preview.resize(previewWidth, previewHeight);
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    preview.resize(previewHeight, previewWidth);
                }
            }
        }
    }

    private void startPreview() {
        if (preview == null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the stored width and height are swapped, matching
                // onConfigurationChanged.
                preview = PreviewWindow.create(this, previewHeight, previewWidth);
            } else {
                preview = PreviewWindow.create(this, previewWidth, previewHeight);
            }

            preview.setCallback(new PreviewWindow.Callback() {
                @Override
                public void onClose() {
                    stopCamera();
                }

                @Override
                public void onSurfaceTextureReady(SurfaceTexture surface) {
                    try {
                        // This path is used when the window offers a SurfaceTexture;
                        // surfaceCallback handles the SurfaceHolder path with the same setup.
                        camera = CameraUtil.openCamera(BubbleService.this);

                        if (camera != null) {
                            // CameraUtil picks a size from the camera's supported sizes for the
                            // target width and height, and that size is set before the preview
                            // starts.
                            Camera.Size size = CameraUtil.getPreviewSize(
                                    camera.getParameters().getSupportedPreviewSizes(),
                                    previewWidth,
                                    previewHeight);
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setPreviewSize(size.width, size.height);
                            camera.setParameters(parameters);
                            camera.setPreviewTexture(surface);
                            camera.startPreview();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        releasePreview();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        releasePreview();
                    }
                }

                @Override
                public void onSurfaceHolderReady(SurfaceHolder holder) {
                    holder.addCallback(surfaceCallback);
                }
            });

            preview.show();
        }

    }


    /**
     * Registered only on the SurfaceHolder path. It opens the camera when the surface appears and
     * sets the size and display again on each surface change.
     */
    final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera = CameraUtil.openCamera(BubbleService.this);

                if (camera != null) {
                    Camera.Size size = CameraUtil.getPreviewSize(
                            camera.getParameters().getSupportedPreviewSizes(),
                            previewWidth,
                            previewHeight);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            } catch (IOException e) {
                e.printStackTrace();
                releasePreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
                releasePreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            try {
                // skip while the preview window's surface is gone
                if (preview != null && holder != null && holder.getSurface() == null)
                    return;

                if (camera != null) {
                    // The preview is stopped before the size and display are set again, then
                    // restarted.
                    camera.stopPreview();
                    Camera.Size size = CameraUtil.getPreviewSize(
                            camera.getParameters().getSupportedPreviewSizes(),
                            previewWidth,
                            previewHeight);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
            } catch (IOException e) {
                e.printStackTrace();
                releasePreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
                releasePreview();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Does nothing when no camera is open. Clearing the field lets a later preview open a fresh
     * camera.
     */
    private void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The overlay is created once and reused, because hideOverlay only hides it and keeps the
     * instance.
     */
    private void showOverlay() {
        if (overlay != null) {
            overlay.show();
        } else {
            overlay = new ProtectionOverlay(this);
            overlay.show();
        }
    }

    public void hideOverlay() {
        if (overlay != null) {
            overlay.hide();
        }
    }

    /**
     * Each helper goes through startService with an action. This starts the service if it is not
     * running, and onStartCommand turns the action into a message.
     */
    public static void enableCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("com.zenmelix.shou.action.camera.enable");
        context.startService(intent);
    }

    public static void disableCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("com.zenmelix.shou.action.camera.disable");
        context.startService(intent);
    }

    /**
     * Stopping the service runs onDestroy, which dismisses the preview and hides the overlay.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        context.stopService(intent);
    }

    public static void enableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("com.zenmelix.shou.action.protection.enable");
        context.startService(intent);
    }

    public static void disableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction("com.zenmelix.shou.action.protection.disable");
        context.startService(intent);
    }
}
