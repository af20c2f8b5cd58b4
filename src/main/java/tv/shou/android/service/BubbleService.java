/*
 * Runs a foreground service that places two overlays over other apps: a front-camera preview
 * bubble and a privacy cover. Callers start it with an action intent. onStartCommand promotes the
 * service to the foreground, sizes the bubble when the camera is enabled, and posts a numbered
 * message to a handler on the main looper. That handler routes the message through dispatchMessage
 * to show or release the preview, or to show or hide the cover. The preview window's surface
 * callbacks open the camera when its texture is ready and release it when the texture goes away,
 * while onConfigurationChanged reorients and resizes the live bubble.
 */
package tv.shou.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;

import io.vec.util.DeviceInfo;
import tv.shou.android.R;
import tv.shou.android.util.CameraUtils;
import tv.shou.android.util.OverlayDisplayWindow;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.widget.PrivacyView;

public class BubbleService extends Service {

    private final IBinder binder = new LocalBinder();

    /**
     * Posts work onto the main looper; it is created in onCreate, so it is null until then, and
     * onStartCommand relies on that order.
     */
    private volatile ServiceHandler handler;

    private PrivacyView protectionBubble;

    private OverlayDisplayWindow preview;

    private Camera camera;

    /**
     * Bubble dimensions in pixels, set on each camera-enable start; both stay 0 until then, and
     * the preview applies them in whichever orientation is current.
     */
    private int shortSide = 0;

    private int longSide = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new ServiceHandler(this, Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs for every non-null intent, including unrecognised actions, before any message
            // is posted.
            promoteToForeground();

            if (TextUtils.equals(action, "tv.shou.android.action.camera.enable")) {
                // Example: on a 1080x1920 screen with a divider resource of 4, shortSide is 1080/4
                // = 270 and longSide is 4*270/3 = 360, giving a 3:4 bubble; integer division
                // truncates both.
                int width = DeviceInfo.getDisplaySize(this).x;
                int height = DeviceInfo.getDisplaySize(this).y;
                int widthDivider = getResources().getInteger(R.integer.camera_width_divider);

                if (width < height) {
                    shortSide = width / widthDivider;
                } else {
                    shortSide = height / widthDivider;
                }

                longSide = 4 * shortSide / 3;

                // The numbers 3, 4, 7 and 8 must match the cases in dispatchMessage; a number with
                // no case is silently ignored there.
                handler.sendEmptyMessage(3);
            } else if (TextUtils.equals(action, "tv.shou.android.action.camera.disable")) {
                handler.sendEmptyMessage(4);
            } else if (TextUtils.equals(action, "tv.shou.android.action.protection.enable")) {
                handler.sendEmptyMessage(7);
            } else if (TextUtils.equals(action, "tv.shou.android.action.protection.disable")) {
                handler.sendEmptyMessage(8);
            }
        }

        // A null intent does nothing beyond returning, and the service is not recreated after the
        // system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main looper via ServiceHandler; synchronized so the overlay and camera fields
     * change under the service's lock.
     */
    private synchronized void dispatchMessage(Message msg) {
        switch (msg.what) {

            case 3:
                showPreview();
                break;

            case 4:
                releasePreview();
                break;

            case 7:
                startProtection();
                break;

            case 8:
                stopProtection();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the bubble and drops its reference; the camera is freed only through
        // releaseCamera, which the window's onSurfaceDestroyed callback calls.
        releasePreview();
        stopProtection();
    }

    /**
     * Does nothing when no bubble is shown, so disable requests and onDestroy can both call it.
     */
    private void releasePreview() {
        if (preview != null) {
            preview.hide();
            preview = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only while a camera is open: it re-applies the display rotation for the front
        // camera and swaps the bubble's sides so the long side follows the screen's long side;
        // other orientation values keep the current size.
        if (camera != null) {
            CameraUtils.setCameraDisplayOrientation(
                    BubbleService.this,
                    CameraUtils.findFrontCameraId(),
                    camera
            );
            if (preview != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    preview.resize(shortSide, longSide);
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    preview.resize(longSide, shortSide);
                }
            }
        }
    }

    /** Show camera preview bubble */
    private void showPreview() {
        // A repeat enable while the bubble exists is ignored, so no second window is created.
        if (preview != null) return;

        // -1 means no front camera was found; the user sees a toast and no window is created.
        if (CameraUtils.findFrontCameraId() == -1) {
            Toast.makeText(getBaseContext(), R.string.camera_error, Toast.LENGTH_LONG).show();
            return;
        }

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            preview = OverlayDisplayWindow.create(this, longSide, shortSide);
        } else {
            preview = OverlayDisplayWindow.create(this, shortSide, longSide);
        }

        // The camera is opened only once the window's texture exists, and its preview size is
        // picked from the supported sizes to match the bubble; any IOException or RuntimeException
        // during setup hides the bubble again.
        preview.setListener(new OverlayDisplayWindow.SurfaceListener() {
            @Override
            public void onSurfaceAvailable(SurfaceTexture surface) {
                try {
                    camera = CameraUtils.openFrontCamera(BubbleService.this);

                    if (camera != null) {
                        Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(
                                camera.getParameters().getSupportedPreviewSizes(),
                                shortSide, longSide);
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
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
            public void onSurfaceDestroyed() {
                // Stops and frees the camera whenever the bubble's texture goes away.
                releaseCamera();
            }
        });

        preview.show();
    }

    /**
     * Stops the preview before releasing, then nulls the field so onConfigurationChanged and later
     * calls see no open camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Holder-based variant of the same open, configure and start sequence, drawing into a
     * SurfaceHolder instead of a texture; surfaceChanged restarts the preview with freshly chosen
     * parameters.
     */
    final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera = CameraUtils.openFrontCamera(BubbleService.this);

                if (camera != null) {
                    Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(
                            camera.getParameters().getSupportedPreviewSizes(),
                            shortSide, longSide);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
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
                // Returns early when a bubble exists but the holder has no surface yet.
                if (preview != null && holder != null && holder.getSurface() == null) {
                    return;
                }

                camera.stopPreview();

                if (camera != null) {
                    Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(
                            camera.getParameters().getSupportedPreviewSizes(),
                            shortSide, longSide);
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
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

    /** Shows the protection overlay */
    private void startProtection() {
        // Reuses the cover view made earlier and creates it only on first use.
        if (protectionBubble != null) {
            protectionBubble.show();
        } else {
            protectionBubble = new PrivacyView(this);
            protectionBubble.show();
        }
    }

    /**
     * Only hides the cover; the view is kept so the next startProtection shows it again.
     */
    public void stopProtection() {
        if (protectionBubble != null) {
            protectionBubble.hide();
        }
    }

    /**
     * These starters only send intents; the work happens later in onStartCommand and on the main
     * looper.
     */
    public static void startCamera(Context context) {
        Intent i = new Intent(context, BubbleService.class);
        i.setAction("tv.shou.android.action.camera.enable");
        context.startService(i);
    }

    public static void stopCamera(Context context) {
        Intent i = new Intent(context, BubbleService.class);
        i.setAction("tv.shou.android.action.camera.disable");
        context.startService(i);
    }

    /**
     * Both branches post a foreground notification with id 21; on API 22 (Lollipop MR1) and
     * earlier, InnerService is started first.
     */
    private void promoteToForeground() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            startForeground(21, new Notification());
        } else {
            Intent intent = new Intent(this, InnerService.class);
            startService(intent);
            startForeground(21, new Notification());
        }
    }

    /**
     * Holds the service through WeakHandler and forwards each message to dispatchMessage only
     * while get() still returns the service.
     */
    private final class ServiceHandler extends WeakHandler<BubbleService> {

        public ServiceHandler(BubbleService owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            BubbleService service = get();

            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }

    public class LocalBinder extends Binder {

    }

    /**
     * Enters the foreground with the same id 21, immediately leaves it while removing its
     * notification, and stops itself.
     */
    public static class InnerService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(21, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
