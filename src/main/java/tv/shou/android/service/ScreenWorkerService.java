/*
 * Runs screen recording and live casting as a foreground service, with an NGLWorker doing the
 * capture and encoding. Static helpers send either start-service intents, which onStartCommand
 * turns into messages, or package-scoped broadcasts, which actionReceiver turns into messages.
 * Recording messages run in handleRecordingMessage on workerHandler, and bubble and camera overlay
 * messages run in handleOverlayMessage on overlayHandler. The worker reports back through
 * workerListener, which posts MSG_WORKER_* messages that move state between IDLE, STARTING and
 * STARTED under stateLock. The notification and a status broadcast then follow each change. The
 * MediaProjection is static, so setProjection must run before a recording starts.
 */
package tv.shou.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.vec.ngl.NGLScreen;
import io.vec.ngl.NGLWorker;
import io.vec.ngl.NGLWorkerListener;
import io.vec.ngl.media.MediaOutput;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

import io.vec.util.DeviceInfo;
import io.vec.util.FormatUtils;
import tv.shou.android.R;
import tv.shou.android.SettingsStore;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.model.AppInfo;
import tv.shou.android.util.AppUtils;
import tv.shou.android.util.Logger;
import tv.shou.android.util.StringUtils;
import tv.shou.android.util.SystemUtils;
import tv.shou.android.util.WeakHandler;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.events.BusHolder;
import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.ui.record.BroadcastActivity;
import tv.shou.android.widget.NotificationOverlay;
import tv.shou.android.widget.bubble.BubbleController;

/**
 * The first updateNotification call inside onCreate calls startForeground, so the service is in
 * the foreground as soon as it is created.
 */
public class ScreenWorkerService extends Service {
    private final static String TAG = "ScreenWorkerService";

    /**
     * Action, worker, task and some overlay codes all reach handleRecordingMessage or
     * handleOverlayMessage through switch statements, so each value must stay unique within the
     * handler that receives it.
     */
    private final static int MSG_ACTION_TOGGLE_RECORDING = 0;
    private final static int MSG_ACTION_START_RECORDING = 1;
    private final static int MSG_ACTION_STOP_RECORDING = 2;
    private final static int MSG_ACTION_SET_ROTATION = 3;
    private final static int MSG_ACTION_RESTART_RECORDING = 4;
    private final static int MSG_ACTION_BLUR_SCREEN = 5;
    private final static int MSG_ACTION_CLEAR_SCREEN = 6;
    private final static int MSG_ACTION_MUTE_AUDIO = 7;
    private final static int MSG_ACTION_RESUME_AUDIO = 8;

    /**
     * Posted only by workerListener, one for each worker status it recognises; start failure and
     * error carry the worker's extra code in arg1.
     */
    private final static int MSG_WORKER_STARTED = 71;
    private final static int MSG_WORKER_STOPPED = 72;
    private final static int MSG_WORKER_START_FAILED = 73;
    private final static int MSG_WORKER_STOP_FAILED = 74;
    private final static int MSG_WORKER_ERROR_OCCURRED = 75;

    /**
     * TIMER_TICK and SCAN_APP reschedule themselves; MSG_TASK_CLEAN_UP removes both, which ends
     * those loops.
     */
    private final static int MSG_TASK_CLEAN_UP = 100;
    private final static int MSG_TASK_TIMER_TICK = 101;
    private final static int MSG_TASK_SCAN_APP = 102;

    /**
     * Handled on overlayHandler, whose looper is the one that ran onCreate, not workerLooper.
     */
    private final static int MSG_OVERLAY_INIT = 201;
    private final static int MSG_OVERLAY_DESTROY = 202;
    private final static int MSG_OVERLAY_CAMERA_SHOW = 203;
    private final static int MSG_OVERLAY_CAMERA_HIDE = 204;
    private final static int MSG_OVERLAY_RECORDING_START = 205;
    private final static int MSG_OVERLAY_RECORDING_STOP = 206;
    private final static int MSG_OVERLAY_CAMERA_REFRESH = 207;
    private final static int MSG_OVERLAY_CAMERA_PAUSE = 208;

    /**
     * actionReceiver acts on these only when the intent's explicit package equals this app's
     * package, which is why every sender here calls setPackage.
     */
    private final static String ACTION_RECORD = "tv.shou.android.action.record";
    private final static String ACTION_BROADCAST = "tv.shou.android.action.broadcast";
    private final static String ACTION_QUIT = "tv.shou.android.action.quit";

    private final static String ACTION_BLOCK_SCREEN = "tv.shou.android.action.block_screen";
    private final static String ACTION_RESUME_SCREEN = "tv.shou.android.action.resume_screen";
    private final static String ACTION_DETERMINE_APP = "tv.shou.android.action_determin_application";
    private final static String ACTION_MUTE_AUDIO = "tv.shou.android.action.mute_audio";
    private final static String ACTION_RESUME_AUDIO = "tv.shou.android.action.resume_audio";

    /**
     * Sent by broadcastStatus with the "type" and "status" extras.
     */
    private final static String ACTION_STATUS_CHANGED = "tv.shou.android.worker.STATUS_CHANGED";

    /**
     * STATE_STARTING covers both directions: it is set before worker.start() and again before
     * worker.stop(), and it is left only when workerListener reports an outcome.
     */
    private final static int STATE_IDLE = 0;
    private final static int STATE_STARTING = 1;
    private final static int STATE_STARTED = 2;

    /**
     * Also used as values of the "type" extra, which onStartCommand shares with the overlay
     * request codes 4 to 9.
     */
    private final static int TYPE_RECORD = 0;
    private final static int TYPE_LIVE_CAST = 2;

    /**
     * The listener's switch compares onStatusChanged's status argument against these values, and
     * broadcastStatus sends them out again as the "status" extra.
     */
    private final static int WORKER_STATUS_STOPPED = 0;
    private final static int WORKER_STATUS_STARTED = 2;
    private final static int WORKER_STATUS_STOP_FAILED = 3;
    private final static int WORKER_STATUS_START_FAILED = 4;
    private final static int WORKER_STATUS_ERROR_OCCURRED = 5;

    private final static String INTENT_EXTRA_TYPE = "type";
    private final static String INTENT_EXTRA_LIVE_NAME = "live_name";
    private final static String INTENT_EXTRA_URL = "url";
    private final static String INTENT_EXTRA_PACKAGE = "packageName";

    /**
     * startForeground and every later notify call use this ID, so each update replaces the
     * foreground notification.
     */
    private final static int NOTIFICATION_ID = 1;

    /**
     * The layout is changed in place by the start, stop and tick code, and updateNotification
     * attaches it to the builder again each time.
     */
    private RemoteViews statusView;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static so setProjection can store the projection before any instance exists; onDestroy
     * clears both fields.
     */
    private static MediaProjection projection;
    private static MediaProjection.Callback projectionCallback;

    /**
     * On versions before Lollipop this is a dedicated background thread; otherwise it is the
     * looper of the thread running onCreate.
     */
    private volatile Looper workerLooper;
    private volatile Handler workerHandler;
    /**
     * Set by ACTION_QUIT; MSG_TASK_CLEAN_UP reads it and clears it, releasing NGLScreen instead of
     * resetting the notification to idle.
     */
    private volatile boolean quitRequested;

    /**
     * Guards state and the worker calls that depend on it; workerListener locks the service object
     * instead.
     */
    private Object stateLock = new Object();
    private int state = STATE_IDLE;
    /**
     * Engine ID read from SettingsStore at each start and passed to NGLWorker.create.
     */
    private volatile int workerId;
    private NGLWorker worker;
    private volatile MediaOutput mediaOutput;
    /**
     * Kept after a session ends, so the stop ticker, the file rename check and
     * MSG_ACTION_RESTART_RECORDING all see the last session's type.
     */
    private int recordingType = TYPE_RECORD;
    /**
     * Written by onStartCommand before the start message is sent, and read later by the message
     * handlers.
     */
    private volatile String liveName;
    private volatile String url;

    /**
     * Delay until the next size tick; it is reset to 1000 ms on each start and grows by 1000 ms
     * per tick up to 60000 ms.
     */
    private int tickInterval = 1000;
    /**
     * System.nanoTime() at start; the elapsed time since then goes out with each live-cast app
     * report.
     */
    private long startTime = 0;
    private KeyValueStore prefs = null;
    private CastAPI castApi = null;

    private AppInfo appInfo = null;
    /**
     * Number of scans per app label during one session; renameForApp names the file after the
     * label with the highest count.
     */
    private Map<String, Integer> appHits = new ArrayMap<>();
    /**
     * Package names seen during the session; cleared on each start, together with appHits.
     */
    private Set<String> seenPackages = new HashSet<>();

    private BubbleController bubbleView;
    private NotificationOverlay cameraOverlay;
    private volatile Handler overlayHandler;

    /**
     * May be called from a worker thread, so it changes no state itself and only forwards each
     * status to workerHandler; statuses outside the five known values are dropped.
     */
    private NGLWorkerListener workerListener = new NGLWorkerListener() {
        @Override
        public void onStatusChanged(int status, int additionalInfo) {
            synchronized (ScreenWorkerService.this) {
                switch (status) {
                    case WORKER_STATUS_STARTED:
                        Logger.info(TAG, "NGLWorkerListener.STATUS_STARTED");
                        workerHandler.sendEmptyMessage(MSG_WORKER_STARTED);
                        break;
                    case WORKER_STATUS_STOPPED:
                        Logger.info(TAG, "NGLWorkerListener.STATUS_STOPPED");
                        workerHandler.sendEmptyMessage(MSG_WORKER_STOPPED);
                        break;
                    case WORKER_STATUS_START_FAILED:
                        Logger.error(TAG, "NGLWorkerListener.STATUS_START_FAILED");
                        // additionalInfo becomes arg1, which MSG_WORKER_START_FAILED reads as the
                        // failure code.
                        workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_START_FAILED, additionalInfo, 0));
                        break;
                    case WORKER_STATUS_STOP_FAILED:
                        Logger.error(TAG, "NGLWorkerListener.STATUS_STOP_FAILED");
                        workerHandler.sendEmptyMessage(MSG_WORKER_STOP_FAILED);
                        break;
                    case WORKER_STATUS_ERROR_OCCURRED:
                        Logger.error(TAG, "NGLWorkerListener.STATUS_ERROR_OCCURRED");
                        workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_ERROR_OCCURRED, additionalInfo, 0));
                        break;
                }
            }
        }

        @Override
        public void onCastSessionCreated(String s) {
            synchronized (ScreenWorkerService.this) {
                Logger.verbose(TAG, "Cast session %s", s);
                // Stores the session ID under "CastId" in the key-value store.
                prefs.putString("CastId", s);
            }
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Configuration changes are system broadcasts without this app's package, so they are
            // handled before the package check.
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                workerHandler.sendEmptyMessage(MSG_ACTION_SET_ROTATION);
            } else {
                // getPackage() returns only an explicitly set package, so broadcasts sent without
                // setPackage are ignored.
                String packageName = intent.getPackage();
                if (TextUtils.equals(packageName, getPackageName())) {
                    if (ACTION_RECORD.equals(action)) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_TOGGLE_RECORDING);
                    } else if (ACTION_QUIT.equals(action)) {
                        // The flag is set before the stop message so either path ends in a
                        // clean-up that releases NGLScreen: a started worker goes through
                        // MSG_WORKER_STOPPED, and an idle one goes straight to MSG_TASK_CLEAN_UP.
                        quitRequested = true;
                        workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
                        // Removes the notification and ends the service; the stop message is
                        // already queued before stopSelf is called.
                        stopForeground(true);
                        stopSelf();
                    } else if (ACTION_BROADCAST.equals(action)) {
                        SystemUtils.collapseStatusBar(ScreenWorkerService.this);
                        BroadcastActivity.start(getBaseContext());
                    } else if (ACTION_BLOCK_SCREEN.equals(action)) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_BLUR_SCREEN);
                    } else if (ACTION_RESUME_SCREEN.equals(action)) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_CLEAR_SCREEN);
                    } else if (ACTION_DETERMINE_APP.equals(action)) {
                        // The package name becomes message.obj, so MSG_TASK_SCAN_APP looks that
                        // package up directly instead of polling for the current app.
                        String ret = intent.getStringExtra(INTENT_EXTRA_PACKAGE);
                        workerHandler.sendMessage(workerHandler.obtainMessage(MSG_TASK_SCAN_APP, ret));
                    } else if (ACTION_MUTE_AUDIO.equals(action)) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_MUTE_AUDIO);
                    } else if (ACTION_RESUME_AUDIO.equals(action)) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_RESUME_AUDIO);
                    }
                }
            }
        }
    };

    /**
     * Registered on NGLScreen by registerProjectionCallback when no MediaProjection is present;
     * when that side dies, recording is stopped and the service ends.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Logger.error(TAG, "ScreenComposerService has died!");
            workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
            stopSelf();
        }
    };

    /**
     * Unregisters the callback from the previous projection before replacing it, then builds the
     * new one from the permission result intent with RESULT_OK. The new projection gets a callback
     * only when registerProjectionCallback runs, which happens in onCreate or on a "listen" start.
     * Returns whether a projection was obtained.
     */
    @SuppressLint("NewApi")
    public static boolean setProjection(Context context, Intent intent) {
        if (projection != null && projectionCallback != null) {
            projection.unregisterCallback(projectionCallback);
        }
        projection = ((MediaProjectionManager) context.getApplicationContext()
                .getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, intent);
        return (projection != null);

    }

    /**
     * Has no extras, so onStartCommand reads type -1 and does nothing; the setup work happens in
     * onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context.getApplicationContext(),
                ScreenWorkerService.class);
        context.startService(intent);
    }

    /**
     * If the service is already running, the "listen" extra makes onStartCommand register the
     * callback on a projection set since the service was created.
     */
    public static void ensureRunning(Context context) {
        if (!isServiceRunning(context)) {
            start(context);
        } else {
            Intent intent = new Intent(context, ScreenWorkerService.class);
            intent.putExtra("listen", true);
            context.startService(intent);
        }
    }

    /**
     * Passes the live type, name and URL; onStartCommand turns them into
     * MSG_ACTION_START_RECORDING.
     */
    public static void startLive(Context context, String name, String url) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, TYPE_LIVE_CAST);
        intent.putExtra(INTENT_EXTRA_LIVE_NAME, name);
        intent.putExtra(INTENT_EXTRA_URL, url);
        context.startService(intent);
    }

    /**
     * Type 4 maps to MSG_OVERLAY_CAMERA_SHOW; 5, 8 and 9 below map to hide, refresh and pause, and
     * 6 and 7 map to the bubble's breathing on and off.
     */
    public static void requestShowCamera(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 4);
        context.startService(intent);
    }

    public static void requestHideCamera(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 5);
        context.startService(intent);
    }

    public static void requestRefreshCamera(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 8);
        context.startService(intent);
    }

    public static void requestPauseCamera(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 9);
        context.startService(intent);
    }

    /**
     * Package-scoped broadcast handled by actionReceiver as MSG_ACTION_TOGGLE_RECORDING.
     */
    public static void toggleRecording(Context context) {
        Intent intent = new Intent(ACTION_RECORD);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void requestQuit(Context context) {
        Intent intent = new Intent(ACTION_QUIT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void requestBubbleOn(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 6);
        context.startService(intent);
    }

    public static void requestBubbleOff(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra(INTENT_EXTRA_TYPE, 7);
        context.startService(intent);
    }

    /**
     * Returns -1 while the service is idle or has been destroyed, and otherwise the type written
     * when the last start began.
     */
    public static int getRecordingType(Context context) {
        KeyValueStore prefs = new KeyValueStore();
        return prefs.getInt("ScreenWorkerService:RecordingType", -1);
    }

    /**
     * Scans every running service and matches the fully qualified class name string and this app's
     * package.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo rsi : services) {
            if (rsi.service.getClassName().equals("tv.shou.android.service.ScreenWorkerService")
                    && rsi.service.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Registers the receiver, posts the foreground notification, registers the projection
     * callback, and then marks the stored recording type as idle.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActionReceiver(true);
        initStatusView();
        // notificationBuilder is still null here, so this call builds the notification and calls
        // startForeground.
        updateNotification();
        registerProjectionCallback();
        prefs = new KeyValueStore();
        // -1 is the idle value that getRecordingType and the handlers use.
        prefs.putInt("ScreenWorkerService:RecordingType", -1);
        castApi = new CastAPI();

        // Before Lollipop the worker runs on its own background thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HandlerThread workerThread = new HandlerThread(
                    "ScreenWorkerServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
            workerThread.start();
            workerLooper = workerThread.getLooper();
            Logger.info(TAG, "%s:%s", workerLooper.toString(),
                    Looper.getMainLooper().toString());
        } else {
            // On Lollipop and later, recording messages and the worker calls they make run on the
            // thread that created the service.
            workerLooper = Looper.myLooper();
            Logger.info(TAG, "%s:%s", Looper.myLooper().toString(),
                    Looper.getMainLooper().toString());
        }
        quitRequested = false;

        // Created only after workerLooper is chosen; overlayHandler always uses the looper of the
        // thread that ran onCreate.
        workerHandler = new RecordingHandler(this, workerLooper);
        overlayHandler = new OverlayHandler(this, Looper.myLooper());
        BusHolder.getBus().register(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // Resets the stored keys, unregisters the projection callback, and clears the static
        // projection so the next session needs a fresh setProjection.
        super.onDestroy();
        registerActionReceiver(false);
        prefs.putInt("ScreenWorkerService:RecordingType", -1);
        prefs.putInt("key_streaming_privacy_mode", 2);
        prefs.remove("ScreenWorkService:RecordingUrl");
        BusHolder.getBus().unregister(this);
        if (projection != null && projectionCallback != null) {
            projection.unregisterCallback(projectionCallback);
        }
        projectionCallback = null;
        projection = null;
        // Only the pre-Lollipop looper belongs to this service; on later versions workerLooper is
        // the creating thread's looper and is left running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            workerLooper.quit();
        }
    }

    /**
     * Always returns START_NOT_STICKY; a null intent does nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Nothing can be captured when NGLScreen is unavailable and no projection is set, so
            // the service stops itself.
            if (!NGLScreen.isAvailable() && projection == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // A "listen" start only re-registers the projection callback and skips the type
            // dispatch.
            if (intent.getBooleanExtra("listen", false)) {
                registerProjectionCallback();
                return START_NOT_STICKY;
            }
            // A missing type gives -1, which matches no case, as with a plain start().
            int type = intent.getIntExtra(INTENT_EXTRA_TYPE, -1);
            switch (type) {
                // Record and live cast both become MSG_ACTION_START_RECORDING, with the type and
                // URL in the message Bundle.
                case TYPE_RECORD:
                case TYPE_LIVE_CAST:
                    Message message = workerHandler.obtainMessage(MSG_ACTION_START_RECORDING);
                    Bundle data = new Bundle();
                    data.putInt(INTENT_EXTRA_TYPE, type);
                    data.putString(INTENT_EXTRA_URL, intent.getStringExtra(INTENT_EXTRA_URL));
                    message.setData(data);
                    // liveName goes into a field rather than the Bundle; it is set before sending
                    // so the handler and a later restart can read it.
                    liveName = intent.getStringExtra(INTENT_EXTRA_LIVE_NAME);
                    workerHandler.sendMessage(message);
                    break;
                // Overlay requests go to overlayHandler and never touch recording state.
                case 4:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_CAMERA_SHOW);
                    break;
                case 5:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_CAMERA_HIDE);
                    break;
                case 8:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_CAMERA_REFRESH);
                    break;
                case 9:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_CAMERA_PAUSE);
                    break;
                case 6:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_RECORDING_START);
                    break;
                case 7:
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_RECORDING_STOP);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The chronometer is based at the current time and stopped, and the size text starts at "0B".
     * The quit button sends ACTION_QUIT and the other button sends ACTION_RECORD, which toggles
     * recording. Both PendingIntents use request code 0 but have different actions, so they stay
     * distinct.
     */
    private void initStatusView() {
        statusView = new RemoteViews(getPackageName(), R.layout.status_bar);
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
        statusView.setTextViewText(R.id.size, "0B");

        Intent positiveIntent = new Intent(ACTION_QUIT);
        positiveIntent.setPackage(getPackageName());
        statusView.setOnClickPendingIntent(R.id.quit,
                PendingIntent.getBroadcast(this, 0, positiveIntent, 0));

        Intent medianIntent = new Intent(ACTION_RECORD);
        medianIntent.setPackage(getPackageName());
        statusView.setOnClickPendingIntent(R.id.broadcast,
                PendingIntent.getBroadcast(this, 0, medianIntent, 0));
    }

    /**
     * The first call builds the notification, with a fresh statusView, and calls startForeground;
     * later calls rebuild it from the current statusView and post it under the same ID.
     */
    private void updateNotification() {
        if (notificationBuilder == null) {
            initStatusView();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            // 2 is NotificationCompat.PRIORITY_MAX; ongoing with no auto-cancel keeps the
            // notification in place while the service runs.
            notificationBuilder.setPriority(2).setOngoing(true).setAutoCancel(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
            notificationBuilder.setGroup(getClass().getName());

            // Tapping the notification opens ScreenActivity, with an extra that marks the service
            // as the source.
            Intent screenIntent = new Intent(this, ScreenActivity.class);
            screenIntent.setAction(Intent.ACTION_MAIN);
            screenIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            screenIntent.putExtra("intent_extra_from", "intent_extra_from_service");
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            Notification notification = notificationBuilder.setContent(statusView).build();
            startForeground(NOTIFICATION_ID, notification);
        } else {
            Notification notification = notificationBuilder.setContent(statusView).build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Runs after MSG_WORKER_STARTED. It resets the per-session counters and timing, starts the
     * chronometer, and schedules the first app scan after 1 s for both types; only recording also
     * starts the size timer.
     */
    private void onRecordingStarted() {
        appHits.clear();
        seenPackages.clear();
        startTime = System.nanoTime();
        // Stores the elapsedRealtime start time for readers outside this service.
        prefs.putLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime());
        tickInterval = 1000;

        statusView.setImageViewResource(R.id.broadcast, R.drawable.ic_notification_stop_dark);
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", true);
        switch (recordingType) {
            case TYPE_RECORD:
                workerHandler.sendEmptyMessageDelayed(MSG_TASK_SCAN_APP, 1000);
                workerHandler.sendEmptyMessageDelayed(MSG_TASK_TIMER_TICK, tickInterval);
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_recording);
                notificationBuilder.setTicker(getString(R.string.ticker_recording_started));
                break;
            case TYPE_LIVE_CAST:
                workerHandler.sendEmptyMessageDelayed(MSG_TASK_SCAN_APP, 1000);
                // A live cast has no local file, so the size slot shows the "casting to" text with
                // liveName.
                statusView.setTextViewText(R.id.size,
                        getString(R.string.ticker_live_casting_to, liveName));
                notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_casting);
                notificationBuilder.setTicker(getString(R.string.ticker_live_started));
                break;
        }
        updateNotification();
    }

    /**
     * Stops the chronometer, shows "0B" again and restores the idle icons; the ticker depends on
     * the last session's type.
     */
    private void onRecordingStopped() {
        statusView.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
        statusView.setTextViewText(R.id.size, "0B");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
        statusView.setImageViewResource(R.id.broadcast, R.drawable.ic_notification_start_broadcast);
        if (recordingType == TYPE_RECORD) {
            notificationBuilder.setTicker(getString(R.string.ticker_recording_stopped));
        } else if (recordingType == TYPE_LIVE_CAST) {
            notificationBuilder.setTicker(getString(R.string.ticker_live_stopped));
        }
        updateNotification();
    }

    /**
     * Runs on workerLooper. Every state read or write and every call on worker happens inside
     * stateLock.
     */
    private void handleRecordingMessage(Message message) {
        switch (message.what) {
            case MSG_ACTION_TOGGLE_RECORDING:
                Logger.info(TAG, "MSG_ACTION_TOGGLE_RECORDING");
                synchronized (stateLock) {
                    // When idle, toggling opens BroadcastActivity instead of starting directly;
                    // while STARTING, the toggle is ignored.
                    if (state == STATE_IDLE) {
                        SystemUtils.collapseStatusBar(this);
                        BroadcastActivity.start(getBaseContext());
                    } else if (state == STATE_STARTED) {
                        workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
                    }
                }
                break;
            case MSG_ACTION_START_RECORDING:
                Logger.info(TAG, "MSG_ACTION_START_RECORDING");
                // Cancels any pending auto-restart, so a manual start is not followed by a second
                // start ten seconds later.
                workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);
                synchronized (stateLock) {
                    // Starts only from IDLE; repeated start requests while starting or running are
                    // dropped.
                    if (state == STATE_IDLE) {
                        state = STATE_STARTING;
                        // A new worker is created for every session and given the shared
                        // projection and listener.
                        workerId = SettingsStore.getVideoSourceEngine(this);
                        worker = NGLWorker.create(workerId);
                        worker.setContext(this);
                        worker.setMediaProjection(projection);
                        worker.setListener(workerListener);
                        Bundle data = message.getData();
                        // The Bundle's type decides the mode; a missing Bundle or missing type
                        // counts as a recording.
                        if (data != null &&
                                data.getInt(INTENT_EXTRA_TYPE, 0) == TYPE_LIVE_CAST) {
                            url = data.getString(INTENT_EXTRA_URL);
                            // A URL starting with "rtmp" gets the createRecorder output; any other
                            // live URL gets the quality recorder.
                            if (url.startsWith("rtmp")) {
                                mediaOutput = SettingsStore.createRecorder(this, DeviceInfo.getScreenInfo(this));
                            } else {
                                mediaOutput = SettingsStore.createQualityRecorder(this, DeviceInfo.getScreenInfo(this));
                            }
                            recordingType = TYPE_LIVE_CAST;
                        } else {
                            // For a recording, url is later used as the output file path, by the
                            // size tick and by renameForApp.
                            url = data == null ? null : data.getString(INTENT_EXTRA_URL);
                            mediaOutput = SettingsStore.createOutputFormatRecorder(this, DeviceInfo.getScreenInfo(this));
                            recordingType = TYPE_RECORD;
                        }
                        // Lets getRecordingType report the active session type.
                        prefs.putInt("ScreenWorkerService:RecordingType", recordingType);
                        worker.setMediaOutput(mediaOutput);
                        worker.setUrl(url, castApi.getHeaders());
                        // The result comes back through workerListener, as MSG_WORKER_STARTED or
                        // MSG_WORKER_START_FAILED, and that is what takes state out of STARTING.
                        worker.start();
                    }
                }
                break;
            case MSG_ACTION_STOP_RECORDING:
                Logger.info(TAG, "MSG_ACTION_STOP_RECORDING");
                workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);
                synchronized (stateLock) {
                    // Stops only a running worker; moving to STARTING blocks further stop, toggle
                    // and worker commands until MSG_WORKER_STOPPED or STOP_FAILED arrives.
                    if (state == STATE_STARTED) {
                        state = STATE_STARTING;
                        worker.stop();
                    } else if (quitRequested) {
                        workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                    }
                }
                break;
            case MSG_ACTION_SET_ROTATION:
                Logger.info(TAG, "MSG_ACTION_SET_ROTATION");
                synchronized (stateLock) {
                    if (state == STATE_STARTED) {
                        worker.setRotation(SettingsStore.getOrientationRotation(this, DeviceInfo.getScreenInfo(this)));
                    }
                }
                break;
            // Fires ten seconds after a failure. It restarts only a live cast and only if still
            // idle, by sending startLive back through onStartCommand with the stored name and URL.
            case MSG_ACTION_RESTART_RECORDING:
                Logger.info(TAG, "MSG_ACTION_RESTART_RECORDING");
                synchronized (stateLock) {
                    if (state == STATE_IDLE) {
                        switch (recordingType) {
                            case TYPE_LIVE_CAST:
                                startLive(this, liveName, url);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // This and the blur, clear, mute and resume cases below do nothing unless state is
            // STARTED.
            case MSG_ACTION_BLUR_SCREEN:
                Logger.info(TAG, "MSG_ACTION_BLUR_SCREEN");
                synchronized (stateLock) {
                    if (state == STATE_STARTED) {
                        worker.blurScreen();
                    }
                }
                break;
            case MSG_ACTION_CLEAR_SCREEN:
                Logger.info(TAG, "MSG_ACTION_CLEAR_SCREEN");
                synchronized (stateLock) {
                    if (state == STATE_STARTED) {
                        worker.clearScreen();
                    }
                }
                break;
            case MSG_ACTION_MUTE_AUDIO:
                Logger.info(TAG, "MSG_ACTION_MUTE_AUDIO");
                synchronized (stateLock) {
                    if (state == STATE_STARTED) {
                        worker.muteAudio();
                    }
                }
                break;
            case MSG_ACTION_RESUME_AUDIO:
                Logger.info(TAG, "MSG_ACTION_RESUME_AUDIO");
                synchronized (stateLock) {
                    if (state == STATE_STARTED) {
                        worker.resumeAudio();
                    }
                }
                break;
            // The state becomes STARTED before the notification and broadcast; for a live cast the
            // broadcast also triggers MSG_OVERLAY_INIT.
            case MSG_WORKER_STARTED:
                Logger.info(TAG, "MSG_WORKER_STARTED");
                synchronized (stateLock) {
                    state = STATE_STARTED;
                }
                SystemUtils.collapseStatusBar(this);
                onRecordingStarted();
                broadcastStatus(WORKER_STATUS_STARTED, 0);
                break;
            // Returns to idle and clears the stored type, then queues clean-up. A recording is
            // then renamed after its most frequent app, announced with its path in a toast, and
            // passed to the media scanner.
            case MSG_WORKER_STOPPED:
                Logger.info(TAG, "MSG_WORKER_STOPPED");
                synchronized (stateLock) {
                    state = STATE_IDLE;
                    prefs.putInt("ScreenWorkerService:RecordingType", -1);
                    prefs.remove("ScreenWorkService:RecordingUrl");
                }
                SystemUtils.collapseStatusBar(this);
                workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                if (recordingType == TYPE_RECORD) {
                    // renameForApp returns the new path only if the rename succeeded, so the toast
                    // and the scan always get a path that was returned by the rename step.
                    url = renameForApp(url);
                    Toast.makeText(this, getString(
                            R.string.toast_screencast_saved, url), Toast.LENGTH_LONG).show();
                    MediaScannerConnection.scanFile(this, new String[]{url},
                            new String[]{"video/*"}, null);
                }
                broadcastStatus(WORKER_STATUS_STOPPED, 0);
                break;
            case MSG_WORKER_START_FAILED:
                Logger.error(TAG, "MSG_WORKER_START_FAILED");
                synchronized (stateLock) {
                    state = STATE_IDLE;
                    prefs.putInt("ScreenWorkerService:RecordingType", -1);
                    prefs.remove("ScreenWorkService:RecordingUrl");
                }
                SystemUtils.collapseStatusBar(this);
                // Only codes 131 and 130 have their own text; any other code leaves error empty,
                // so no toast is shown, but the event is still logged with that code.
                String error = "";
                int code = message.arg1;
                switch (code) {
                    case 131:
                        error = getString(R.string.toast_worker_start_failed_recorder);
                        break;
                    case 130:
                        error = getString(R.string.toast_worker_start_failed_source);
                        break;
                }
                if (!StringUtils.isBlank(error)) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                ShouApplication.logEventWithParams(this, "broadcast_interrupt",
                        new String[]{"error", "code"}, new String[]{error, String.valueOf(code)});
                broadcastStatus(WORKER_STATUS_START_FAILED, code);
                // Auto-restart is scheduled only when the setting is on and the network is
                // connected; a manual start or stop in the next 10 s removes it.
                if (SettingsStore.isAutoRestartEnabled(this) && DeviceInfo.isNetworkConnected(this)) {
                    workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10000);
                }
                break;
            case MSG_WORKER_STOP_FAILED:
                Logger.error(TAG, "MSG_WORKER_STOP_FAILED");
                synchronized (stateLock) {
                    state = STATE_IDLE;
                    prefs.putInt("ScreenWorkerService:RecordingType", -1);
                    prefs.remove("ScreenWorkService:RecordingUrl");
                }
                Toast.makeText(this, getString(R.string.toast_worker_stop_failed), Toast.LENGTH_LONG).show();
                workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                broadcastStatus(WORKER_STATUS_STOP_FAILED, 132);
                break;
            case MSG_WORKER_ERROR_OCCURRED:
                Logger.error(TAG, "MSG_WORKER_ERROR_OCCURRED");
                synchronized (stateLock) {
                    state = STATE_IDLE;
                    prefs.putInt("ScreenWorkerService:RecordingType", -1);
                    prefs.remove("ScreenWorkService:RecordingUrl");
                }
                // Codes other than 101 and 102 keep the generic message.
                String workerError = getString(R.string.toast_worker_error_occurred);
                int errorCode = message.arg1;
                switch (errorCode) {
                    case 101:
                        workerError = getString(R.string.toast_worker_error_server_die);
                        break;
                    case 102:
                        workerError = getString(R.string.toast_worker_error_network_error);
                        break;
                }
                ShouApplication.logEventWithParams(this, "broadcast_interrupt",
                        new String[]{"error", "code"},
                        new String[]{workerError, String.valueOf(errorCode)});

                Toast.makeText(this, workerError, Toast.LENGTH_LONG).show();
                workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
                broadcastStatus(WORKER_STATUS_ERROR_OCCURRED, errorCode);
                if (SettingsStore.isAutoRestartEnabled(this) && DeviceInfo.isNetworkConnected(this)) {
                    workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10000);
                }
                break;
            // Ends both periodic tasks. After a quit, it releases NGLScreen and clears the flag,
            // and the notification was already removed by stopForeground; otherwise it resets the
            // notification to idle.
            case MSG_TASK_CLEAN_UP:
                Logger.info(TAG, "MSG_TASK_CLEAN_UP: %s", quitRequested);
                workerHandler.removeMessages(MSG_TASK_TIMER_TICK);
                workerHandler.removeMessages(MSG_TASK_SCAN_APP);
                if (quitRequested) {
                    quitRequested = false;
                    if (NGLScreen.isAvailable()) {
                        NGLScreen.release();
                    }
                } else {
                    onRecordingStopped();
                }
                break;
            case MSG_TASK_TIMER_TICK:
                // Schedules the next tick before the increment. With the first tick posted at 1000
                // ms, the gaps run 1 s, 1 s, 2 s, 3 s and so on.
                workerHandler.sendEmptyMessageDelayed(MSG_TASK_TIMER_TICK, tickInterval);
                // The size of the output file at url, formatted for display.
                statusView.setTextViewText(R.id.size,
                        FormatUtils.formatSize(new File(url).length()));
                updateNotification();
                // Caps the interval at 60000 ms: at 59000 it becomes 60000 and then stays there.
                if (tickInterval < 60 * 1000) {
                    tickInterval += 1000;
                }
                break;
            // A package from ACTION_DETERMINE_APP is looked up directly. Without one, versions
            // before Lollipop query the current app and poll again every 3 s. On later versions
            // appInfo is left as it was, so the last known app is counted again.
            case MSG_TASK_SCAN_APP:
                if (message.obj != null) {
                    appInfo = AppUtils.getAppInfo(this, (String) message.obj);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    appInfo = AppUtils.getCurrentAppInfo(this, appInfo);
                    workerHandler.sendEmptyMessageDelayed(MSG_TASK_SCAN_APP, 3000);
                }
                // Each scan adds one hit for the label. For example, three scans seeing one label
                // and one scan seeing another give counts 3 and 1.
                if (appInfo != null) {
                    Integer affirm = 0;
                    if (this.appHits.get(appInfo.label) != null) {
                        affirm = this.appHits.get(appInfo.label);
                    }
                    this.appHits.put(appInfo.label, affirm + 1);
                    this.seenPackages.add(appInfo.packageName);
                    // Live casts report the app and the elapsed seconds: nanoseconds divided by
                    // 1e9, so 90,000,000,000 ns becomes 90.0.
                    if (recordingType == TYPE_LIVE_CAST) {
                        long now = System.nanoTime();
                        castApi.postCastInfo(this, appInfo, (now - this.startTime) / (1000000.0 * 1000.0));
                        try {
                            // The app info is also serialized with MessagePack and sent through
                            // the worker; a serialization failure is only logged.
                            byte[] bytes = new MessagePack().write(appInfo);
                            worker.sendData(bytes);
                        } catch (IOException e) {
                            Logger.errorWithThrowable(TAG, e);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs on overlayHandler's looper; each case either checks settings and overlay permission
     * through its helper or works on existing views.
     */
    private void handleOverlayMessage(Message message) {
        switch (message.what) {
            // Sent when a live cast starts; the bubble and the camera overlay each appear only if
            // enabled in settings.
            case MSG_OVERLAY_INIT:
                if (SettingsStore.isBubbleEnabled(this)) {
                    showBubble();
                }
                if (SettingsStore.isMsgPopEnabled(this)) {
                    showCamera();
                }
                break;
            case MSG_OVERLAY_CAMERA_REFRESH:
                if (SettingsStore.isMsgPopEnabled(this)) {
                    refreshCamera();
                }
                break;
            case MSG_OVERLAY_CAMERA_PAUSE:
                pauseCamera();
                break;
            // Sent on every stop or failure status; removes both overlays.
            case MSG_OVERLAY_DESTROY:
                hideBubble();
                hideCamera();
                break;
            case MSG_OVERLAY_CAMERA_SHOW:
                if (SettingsStore.isMsgPopEnabled(this)) {
                    showCamera();
                }
                break;
            case MSG_OVERLAY_CAMERA_HIDE:
                hideCamera();
                break;
            case MSG_OVERLAY_RECORDING_START:
                setBubbleRecording(true);
                break;
            case MSG_OVERLAY_RECORDING_STOP:
                setBubbleRecording(false);
                break;
        }
    }

    /**
     * Without overlay permission nothing is shown. The controller is reused if it exists and gets
     * the stored user ID, avatar and whether a live cast is running.
     */
    private void showBubble() {
        if (AppUtils.canDrawOverlays(getBaseContext())) {
            if (bubbleView == null) {
                bubbleView = new BubbleController(this);
            }
            String userId = prefs.getString("user_id", null);
            String picture = prefs.getString("avatar_small", null);
            bubbleView.show(userId, picture, recordingType == TYPE_LIVE_CAST);
        }
    }

    private void hideBubble() {
        if (bubbleView != null) {
            bubbleView.destroy();
            bubbleView = null;
        }
    }

    private void setBubbleRecording(boolean isBreathing) {
        if (bubbleView != null) {
            bubbleView.setBreathing(isBreathing);
        }
    }

    /**
     * The overlay is created once with the stored user ID and reused until hideCamera clears it.
     */
    private void showCamera() {
        if (AppUtils.canDrawOverlays(getBaseContext())) {
            if (cameraOverlay == null) {
                String userId = prefs.getString("user_id", null);
                cameraOverlay = new NotificationOverlay(this, userId);
            }
            cameraOverlay.show();
        }
    }

    /**
     * Clearing the reference makes the next showCamera build a new overlay.
     */
    private void hideCamera() {
        if (cameraOverlay != null) {
            cameraOverlay.hide();
            cameraOverlay = null;
        }
    }

    /**
     * Resumes only an existing overlay, and only while overlay permission is held.
     */
    private void refreshCamera() {
        if (AppUtils.canDrawOverlays(getBaseContext()) && cameraOverlay != null) {
            cameraOverlay.resume();
        }
    }

    private void pauseCamera() {
        if (cameraOverlay != null) {
            cameraOverlay.pause();
        }
    }

    /**
     * Passes the new configuration to any overlays present; the worker's rotation is updated
     * separately through the ACTION_CONFIGURATION_CHANGED broadcast.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bubbleView != null) {
            bubbleView.onConfigChanged(newConfig);
        }
        if (cameraOverlay != null) {
            cameraOverlay.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Sends the type and status extras; additionalInfo is not put into the Intent.
     */
    private void broadcastStatus(int status, int additionalInfo) {
        Intent i = new Intent();
        i.setAction(ACTION_STATUS_CHANGED);
        i.putExtra(INTENT_EXTRA_TYPE, recordingType);
        i.putExtra("status", status);
        sendBroadcast(i);
        // The overlays exist only while a live cast runs: created on a live start and destroyed on
        // any stop or failure.
        switch (status) {
            case WORKER_STATUS_STARTED:
                if (recordingType == TYPE_LIVE_CAST) {
                    overlayHandler.sendEmptyMessage(MSG_OVERLAY_INIT);
                }
                break;
            case WORKER_STATUS_STOPPED:
            case WORKER_STATUS_STOP_FAILED:
            case WORKER_STATUS_START_FAILED:
            case WORKER_STATUS_ERROR_OCCURRED:
                overlayHandler.sendEmptyMessage(MSG_OVERLAY_DESTROY);
                break;
        }
    }

    /**
     * Registers or unregisters the single actionReceiver; the two calls must be paired, once in
     * onCreate and once in onDestroy.
     */
    private void registerActionReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RECORD);
            filter.addAction(ACTION_BROADCAST);
            filter.addAction(ACTION_QUIT);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            filter.addAction(ACTION_BLOCK_SCREEN);
            filter.addAction(ACTION_RESUME_SCREEN);
            filter.addAction(ACTION_MUTE_AUDIO);
            filter.addAction(ACTION_RESUME_AUDIO);
            filter.addAction(ACTION_DETERMINE_APP);
            // Only senders holding this app's WORKER_ACTION permission can reach the receiver.
            registerReceiver(actionReceiver, filter, getPackageName() + ".permission.WORKER_ACTION", null);
        } else {
            unregisterReceiver(actionReceiver);
        }
    }

    /**
     * With a projection, one shared callback stops the service when the projection stops. Without
     * one, it links to NGLScreen's death instead, and stops the service if that link cannot be
     * made.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerProjectionCallback() {
        if (projection != null) {
            // The callback is created once and kept in the static field until onDestroy clears it.
            if (projectionCallback == null) {
                projectionCallback = new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        stopSelf();
                    }
                };
            }
            projection.registerCallback(projectionCallback, null);
        } else {
            try {
                NGLScreen.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                Logger.error(TAG, "ScreenComposerService not started yet!");
                e.printStackTrace();
                stopSelf();
            }
        }
    }

    // Prefixes the recorded file name with the application seen most often during recording.
    private String renameForApp(String url) {
        // Picks the label with the highest hit count; the strict comparison keeps the first label
        // reached on a tie. An empty map leaves maxKey null, and the path is returned unchanged.
        int maxVal = 0;
        int val;
        String maxKey = null;
        Iterator<String> itr = appHits.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            Logger.debug(TAG, "Frequency--%s: %d", key, appHits.get(key));
            if ((val = appHits.get(key)) > maxVal) {
                maxVal = val;
                maxKey = key;
            }
        }
        Logger.verbose(TAG, "Decision--%s", maxKey);
        // The label is made into a file-name form before it becomes a prefix.
        if (!TextUtils.isEmpty(maxKey)) {
            maxKey = FormatUtils.toFileName(maxKey);
            Logger.verbose(TAG, "Decision--%s", maxKey);
            // Splits after the last slash. If toFileName returns "Game" unchanged, "dir/clip.mp4"
            // becomes "dir/Game-clip.mp4".
            int start = url.lastIndexOf("/") + 1;
            String originalFileName = url.substring(start);
            String newUrl = url.substring(0, start) + maxKey + "-" + originalFileName;
            Logger.info(TAG, "renameFileBasedOnApplication: %s, %s, %s", url, originalFileName, newUrl);
            File file = new File(url);
            // If the rename fails, the original path is returned and the file keeps its name.
            if (file.renameTo(new File(newUrl))) {
                return newUrl;
            }
        }
        return url;
    }

    /**
     * Passes each recording message to the service only while get() returns it; once it returns
     * null, messages are dropped.
     */
    private static final class RecordingHandler extends WeakHandler<ScreenWorkerService> {
        public RecordingHandler(ScreenWorkerService ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenWorkerService ref = get();
            if (ref != null) {
                ref.handleRecordingMessage(msg);
            }
        }
    }

    /**
     * Same forwarding as RecordingHandler, but for overlay messages on the looper of the thread
     * that ran onCreate.
     */
    private static final class OverlayHandler extends WeakHandler<ScreenWorkerService> {
        public OverlayHandler(ScreenWorkerService ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenWorkerService ref = get();
            if (ref != null) {
                ref.handleOverlayMessage(msg);
            }
        }
    }
}
