/*
 * Runs screen capture as a foreground service. Start requests arrive as intents or in-app
 * broadcasts and become messages on a worker handler. Those messages drive an NGLWorker through an
 * idle, working and running cycle, with the state guarded by stateLock. The recorder's listener
 * reports back by posting more worker messages, whose handlers update the ongoing notification,
 * persist the current recording type and URL, broadcast ACTION_STATUS_CHANGED, and ask a second
 * handler to show or hide the overlays. The MediaProjection is static and set by
 * setMediaProjection; when neither it nor a running NGLScreen exists, a start command stops the
 * service. Local recordings get a timestamped name and, once stopped, are prefixed with the app
 * detected most often.
 */
package com.zenmelix.shou.service;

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
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zenmelix.shou.BroadcastActivity;
import com.zenmelix.shou.Navigator;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.bus.EventBus;

import io.vec.ngl.NGLScreen;
import io.vec.ngl.NGLWorker;
import io.vec.ngl.NGLWorkerListener;
import io.vec.ngl.media.OutputFormat;
import io.vec.util.AppInstallUtils;
import io.vec.util.DeviceUtil;
import io.vec.util.FileUtil;
import io.vec.util.Logger;
import io.vec.util.PermissionUtil;
import io.vec.util.TimeUtil;
import io.vec.util.ToastUtil;
import io.vec.util.WeakReferenceHandler;
import io.vec.util.kv.KeyValueStore;
import io.vec.util.widget.Bubble;
import io.vec.util.widget.FloatingPanel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

import tv.shou.android.R;

/**
 * Manages the underlying screen recorder.
 */
public class ScreenWorkerService extends Service {
  private static final String TAG = "ScreenWorkerService";

  /**
   * These action strings serve twice: the notification buttons and toggleRecording send them, and
   * statusReceiver accepts them only when the intent names this app's package.
   */
  public static final String ACTION_CUSTOM_RECORD = "com.zenmelix.shou.action.record";

  public static final String ACTION_CUSTOM_QUIT = "com.zenmelix.shou.action.quit";

  public static final String ACTION_CUSTOM_BROADCAST = "com.zenmelix.shou.action.broadcast";

  public static final String ACTION_CUSTOM_BLOCK_SCREEN = "com.zenmelix.shou.action.block_screen";

  public static final String ACTION_CUSTOM_RESUME_SCREEN = "com.zenmelix.shou.action.resume_screen";

  public static final String ACTION_CUSTOM_DETERMIN_APPLICATION = "com.zenmelix.shou.action_determin_application";

  /**
   * Sent by notifyStatusChanged with the recording type, a WORKER_STATUS_ value under "status" and
   * the device.
   */
  public static final String ACTION_STATUS_CHANGED = "com.zenmelix.shou.worker.STATUS_CHANGED";

  public static final String INTENT_EXTRA_LISTEN = "listen";

  /**
   * Carries either a RECORDING_TYPE_ value or one of the MSG_LIVE_REQUEST_ panel requests, all
   * read by one switch in onStartCommand.
   */
  public static final String INTENT_EXTRA_TYPE = "type";

  public static final String DEVICE = "device";

  public static final String INTENT_EXTRA_LIVE_NAME = "live_name";

  public static final String INTENT_EXTRA_USER_URL = "url";

  public static final String INTENT_EXTRA_RECORD_TITLE = "record_title";

  /**
   * Task codes share workerHandler with the MSG_ACTION_ and MSG_WORKER_ codes, so every value
   * handled by dispatchMessage must stay distinct.
   */
  private static final int MSG_TASK_CLEAN_UP = 100;

  private static final int MSG_TASK_SHOW_MEM_INFO = 101;

  private static final int MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO = 102;

  /**
   * Handled only by uiHandler through dispatchBubbleMessage.
   */
  private static final int MSG_BUBBLE_TASK_SHOW_BUBBLE = 201;

  private static final int MSG_BUBBLE_TASK_HIDE_BUBBLE = 202;

  private static final int MSG_BUBBLE_TASK_APPEND_TO_WM = 203;

  private static final int MSG_BUBBLE_TASK_DETACH_FROM_WM = 204;

  /**
   * IDLE means no recorder activity. WORKING means a start or stop was issued and the listener has
   * not answered yet. RUNNING means the recorder reported that it started.
   */
  private static final int WORKER_STATE_IDLE = 0;
  private static final int WORKER_STATE_WORKING = 1;
  private static final int WORKER_STATE_RUNNING = 2;

  /**
   * Chosen from the start intent. The value is also persisted in prefs so getRecordingType can
   * read it, with -1 meaning no recording.
   */
  private static final int RECORDING_TYPE_DEFAULT = 0;
  private static final int RECORDING_TYPE_AIRPLAY = 1;
  private static final int RECORDING_TYPE_LIVE = 2;
  private static final int RECORDING_TYPE_BROWSER = 3;

  /**
   * Posted by workerListener so that recorder callbacks are handled on the worker looper.
   */
  private static final int MSG_WORKER_STARTED = 71;
  private static final int MSG_WORKER_STOPPED = 72;
  private static final int MSG_WORKER_START_FAILED = 73;
  private static final int MSG_WORKER_STOP_FAILED = 74;
  private static final int MSG_WORKER_ERROR_OCCURRED = 75;

  /**
   * Values 0 to 6 fall outside the task range 100 to 102 and the worker range 71 to 75, so they
   * cannot collide on workerHandler.
   */
  private static final int MSG_ACTION_TOGGLE_RECORDING = 0;
  private static final int MSG_ACTION_START_RECORDING = 1;
  private static final int MSG_ACTION_STOP_RECORDING = 2;
  private static final int MSG_ACTION_SET_ROTATION = 3;
  private static final int MSG_ACTION_RESTART_RECORDING = 4;
  private static final int MSG_ACTION_BLUR_SCREEN = 5;
  private static final int MSG_ACTION_CLEAR_SCREEN = 6;

  // Status values reported by the worker listener
  private static final int WORKER_STATUS_STOPPED = 0;
  /**
   * These values are also passed on unchanged in the status broadcast.
   */
  private static final int WORKER_STATUS_STARTED = 2;
  private static final int WORKER_STATUS_STOP_FAILED = 3;
  private static final int WORKER_STATUS_START_FAILED = 4;
  private static final int WORKER_STATUS_ERROR_OCCURRED = 5;

  // Error codes reported by the worker listener
  private static final int ERROR_SERVER_DIE = 101;
  private static final int ERROR_NETWORK = 102;
  /**
   * The two start errors pick specific toasts in MSG_WORKER_START_FAILED; other codes are only
   * broadcast.
   */
  private static final int ERROR_START_SOURCE = 130;
  private static final int ERROR_START_RECORDER = 131;
  private static final int ERROR_STOP_FAILED = 132;

  /**
   * Sent as type extras, not handler messages. Values 4 and 5 lie above the recording types 0 to
   * 3, so the same switch can separate panel requests from start requests.
   */
  public static final int MSG_LIVE_REQUEST_SHOW_BUTTON = 4;

  public static final int MSG_LIVE_REQUEST_HIDE_BUTTON = 5;

  /**
   * Static so the projection can be obtained before the service exists and outlives a single
   * instance; onDestroy clears it.
   */
  private static MediaProjection projection;

  /**
   * Created once by bindProjectionCallback and re-registered on each new projection.
   */
  private static MediaProjection.Callback projectionCallback;

  /**
   * Guards workerState and the recorder calls made while checking it. workerListener locks the
   * service instance instead, so the two locks are independent.
   */
  private Object stateLock = new Object();

  /**
   * Root for files served by the local HTTP server: the page template, the rendered page and the
   * hls playlist directory.
   */
  public static final String httpdPath = Navigator.STORAGE_DIR + "/.httpd";

  /**
   * Below SDK 21 this is a private HandlerThread's looper; otherwise it is the main looper.
   * dispatchMessage always runs on it.
   */
  private volatile Looper workerLooper;

  private volatile Handler workerHandler;

  /**
   * Bound to the looper of onCreate, the main thread, so overlay windows are always handled there.
   */
  private volatile Handler uiHandler;

  /**
   * Read and written only inside synchronized(stateLock).
   */
  private int workerState = WORKER_STATE_IDLE;

  /**
   * Set when the service is quitting
   */
  private volatile boolean stopping;

  @SuppressWarnings("deprecation")
  private Notification.Builder notificationBuilder;

  private NotificationManager notificationManager;

  private RemoteViews notificationViews;

  /**
   * For default and browser sessions this is a local file path. For RECORDING_TYPE_AIRPLAY and
   * RECORDING_TYPE_LIVE it is the destination URL. Retries reuse it, and it is replaced by the
   * renamed path after a local recording stops.
   */
  private volatile String outputPath;

  /**
   * Set from Navigator.getSourceId at each start and passed to NGLWorker.create.
   */
  private volatile int sourceId;

  private volatile OutputFormat outputFormat;

  /**
   * Keeps the last session's type after stop, so stop tickers, status broadcasts and retries still
   * see which kind of session ended.
   */
  private int recordingType = RECORDING_TYPE_DEFAULT;

  private volatile String liveName;

  private volatile String recordTitle;

  /**
   * Its name fills the mirroring text, and its host and port fill the browser URL and the HLS page
   * template.
   */
  private volatile AirDevice airDevice;

  /**
   * Delay before the next file size poll. It is reset to 1000 at each start and grows by a second
   * per poll, up to a minute.
   */
  private int refreshIntervalMs = 1000;

  private Bubble bubble;

  private FloatingPanel floatingPanel;

  /**
   * A new instance is created for every start. It is only used while workerState is not IDLE.
   */
  private NGLWorker recorder;

  /**
   * Taken with System.nanoTime at start; the elapsed seconds are posted with each live cast
   * report.
   */
  private long startTimeNanos = 0L;
  private KeyValueStore prefs = null;
  private CastAPI castApi = null;
  private AppInstallUtils.CastInfo castInfo = null;
  /**
   * Maps app name to the number of times that app was detected in the current session.
   * renameByTopApp picks the largest count. Cleared at each start.
   */
  private Map<String, Integer> appCastCounts = new ArrayMap<String, Integer>();
  /**
   * Package names detected in the current session, cleared at each start.
   */
  private Set<String> castedApps = new HashSet<String>();

  @Override
  public IBinder onBind(Intent intent) {
    // A started-only service. Clients drive it with startService intents and broadcasts and never
    // bind to it.
    return null;
  }

  /**
   * Sets everything up before any command arrives: the receiver, the ongoing notification (which
   * makes the service foreground), watching the projection, the -1 no-recording marker, and both
   * handlers. On 5.0 and above the worker handler shares the main looper, so recorder control runs
   * on the main thread.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    setReceiverRegistered(true);
    initRemoteViews();
    showNotification();

    bindProjectionCallback();

    prefs = new KeyValueStore(this);
    prefs.putInt("ScreenWorkerService:RecordingType", -1);
    castApi = new CastAPI(this);

    if (Build.VERSION.SDK_INT < 21) {
      // Create worker thread for older platform
      HandlerThread thread =
          new HandlerThread("ScreenWorkerServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();

      // The looper is kept so that onDestroy can quit it. Only this branch owns a thread.
      workerLooper = thread.getLooper();
      Logger.debug(TAG, "%s:%s", workerLooper.toString(), Looper.getMainLooper()
          .toString());
    } else {
      // Work in the current thread on 5.0 and above
      workerLooper = Looper.myLooper();
      Logger.debug(TAG, "%s:%s", Looper.myLooper()
          .toString(), Looper.getMainLooper()
          .toString());
    }

    stopping = false;
    workerHandler = new WorkerMessageHandler(this, workerLooper);
    // Looper.myLooper here is the main looper whatever the SDK, so overlay work never moves to the
    // worker thread.
    uiHandler = new BubbleMessageHandler(this, Looper.myLooper());

    // Paired with the unregister in onDestroy.
    EventBus.getBus()
        .register(this);
  }

  /**
   * Clears the persisted type and URL so that the static getters report no recording once the
   * service is gone.
   */
  @SuppressLint("NewApi")
  @Override
  public void onDestroy() {
    super.onDestroy();
    setReceiverRegistered(false);
    prefs.putInt("ScreenWorkerService:RecordingType", -1);
    prefs.remove("ScreenWorkService:RecordingUrl");

    EventBus.getBus()
        .unregister(this);
    // The static projection outlives this instance, so its callback is removed and both statics
    // are cleared. The next capture needs a fresh setMediaProjection.
    if (projection != null && projectionCallback != null) {
      projection.unregisterCallback(projectionCallback);
    }
    projectionCallback = null;
    projection = null;
    // On 5.0 and above workerLooper is the main looper, which must not be quit.
    if (Build.VERSION.SDK_INT < 21) {
      workerLooper.quit();
    }
  }

  /**
   * Routes each start command. A listen request re-registers the projection or binder watch. A
   * recording type queues a START message. A panel request goes to uiHandler. A null intent is
   * ignored.
   */
  @TargetApi(21)
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Stop if there is nothing to capture the screen with
      if (!NGLScreen.isRunning() && projection == null) {
        // This check also applies to start requests: nothing is queued and the service ends.
        stopSelf();
      } else if (intent.getBooleanExtra(INTENT_EXTRA_LISTEN, false)) {
        bindProjectionCallback();
      } else {
        // The value is -1 when no type extra is given, as with startWorker. It matches no case, so
        // the command does nothing beyond starting the service.
        int type = intent.getIntExtra(INTENT_EXTRA_TYPE, -1);
        switch (type) {
          case RECORDING_TYPE_DEFAULT:
          case RECORDING_TYPE_AIRPLAY:
          case RECORDING_TYPE_LIVE:
          case RECORDING_TYPE_BROWSER:
            Message message = workerHandler.obtainMessage(MSG_ACTION_START_RECORDING);
            Bundle data = new Bundle();
            data.putInt(INTENT_EXTRA_TYPE, type);
            data.putString(INTENT_EXTRA_USER_URL,
                intent.getStringExtra(ScreenWorkerService.INTENT_EXTRA_USER_URL));
            message.setData(data);
            // Stored in volatile fields before the message is sent, so the worker thread sees them
            // when it handles START. Any later typed start command overwrites them, even while a
            // session runs.
            this.liveName = intent.getStringExtra(ScreenWorkerService.INTENT_EXTRA_LIVE_NAME);
            recordTitle = intent.getStringExtra(ScreenWorkerService.INTENT_EXTRA_RECORD_TITLE);
            airDevice = intent.getParcelableExtra(ScreenWorkerService.DEVICE);
            workerHandler.sendMessage(message);
            break;
          // Only changes overlays; recording state is untouched.
          case MSG_LIVE_REQUEST_SHOW_BUTTON:
            uiHandler.sendEmptyMessage(MSG_BUBBLE_TASK_APPEND_TO_WM);
            break;
          case MSG_LIVE_REQUEST_HIDE_BUTTON:
            uiHandler.sendEmptyMessage(MSG_BUBBLE_TASK_DETACH_FROM_WM);
            break;
        }
      }
    }

    // The system does not recreate the service after killing it unless new start intents are
    // pending.
    return START_NOT_STICKY;
  }

  /**
   * Builds the idle notification layout: a stopped chronometer, size "0B", and three buttons that
   * send in-app broadcasts handled by statusReceiver. All request codes are 0, but the intents
   * differ by action, so each button gets its own PendingIntent.
   */
  private void initRemoteViews() {
    notificationViews = new RemoteViews(getPackageName(), R.layout.status_bar);
    notificationViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
    notificationViews.setTextViewText(R.id.size, "0B");

    Intent intentReocrd = new Intent(ACTION_CUSTOM_RECORD);
    intentReocrd.setPackage(getPackageName());
    notificationViews.setOnClickPendingIntent(R.id.record,
        PendingIntent.getBroadcast(this, 0, intentReocrd, 0));

    Intent intentQuit = new Intent(ACTION_CUSTOM_QUIT);
    intentQuit.setPackage(getPackageName());
    notificationViews.setOnClickPendingIntent(R.id.quit,
        PendingIntent.getBroadcast(this, 0, intentQuit, 0));

    Intent intentBroadCast = new Intent(ACTION_CUSTOM_BROADCAST);
    intentBroadCast.setPackage(getPackageName());
    notificationViews.setOnClickPendingIntent(R.id.broadcast,
        PendingIntent.getBroadcast(this, 0, intentBroadCast, 0));
  }

  /**
   * The first call creates the builder and makes the service foreground. Later calls re-post
   * notification 1 with the current views, replacing it in place. Callers change notificationViews
   * or the builder first, then call this method.
   */
  @SuppressWarnings("deprecation")
  private void showNotification() {
    if (notificationBuilder == null) {
      initRemoteViews();

      notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationBuilder = new Notification.Builder(getApplicationContext());
      notificationBuilder.setPriority(Notification.PRIORITY_MAX)
          .setOngoing(true)
          .setAutoCancel(false);
      notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
      Intent i = new Intent(this, ScreenActivity.class);
      i.setAction(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_LAUNCHER);
      i.putExtra("intent_extra_from", "intent_extra_from_service");
      notificationBuilder.setContentIntent(PendingIntent.getActivity(
          this,
          0,
          i,
          PendingIntent.FLAG_UPDATE_CURRENT));

      // Id 1 matches the notify call below, so updates replace this notification instead of adding
      // a second one.
      startForeground(1, notificationBuilder.setContent(notificationViews)
          .build());
    } else {
      Notification notification = notificationBuilder.setContent(notificationViews)
          .build();

      notificationManager.notify(1, notification);
    }
  }

  /**
   * Runs on the worker looper after the recorder reports started. It resets the per-session
   * tallies and stores the start time for other components. It then switches the notification to
   * its recording look, hides the broadcast button and schedules polling for the session type.
   */
  private void onRecordingStarted() {
    appCastCounts.clear();
    castedApps.clear();
    startTimeNanos = System.nanoTime();
    prefs.putLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime());
    refreshIntervalMs = 1000;
    notificationViews.setViewVisibility(R.id.broadcast, View.GONE);
    notificationViews.setImageViewResource(R.id.record, R.drawable.ic_notification_stop_dark);
    notificationViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", true);

    switch (recordingType) {
      case RECORDING_TYPE_DEFAULT:
        // Only the default type polls the file size. Default and live sessions both start app
        // detection one second in.
        workerHandler.sendEmptyMessageDelayed(MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO, 1000);
        workerHandler.sendEmptyMessageDelayed(MSG_TASK_SHOW_MEM_INFO, refreshIntervalMs);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_recording);
        notificationBuilder.setTicker(getString(R.string.ticker_recording_started));
        break;
      case RECORDING_TYPE_AIRPLAY:
        // Mirroring shows the target device name in the slot that otherwise shows the byte count.
        notificationViews.setTextViewText(R.id.size,
            getString(R.string.ticker_airplay_mirroring_to, airDevice.getName()));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
        notificationBuilder.setTicker(getString(R.string.ticker_airplay_started));
        break;
      case RECORDING_TYPE_LIVE:
        workerHandler.sendEmptyMessageDelayed(MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO, 1000);
        notificationViews.setTextViewText(R.id.size,
            getString(R.string.ticker_live_casting_to, liveName));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_casting);
        notificationBuilder.setTicker(getString(R.string.ticker_live_started));
        break;
      case RECORDING_TYPE_BROWSER:
        String recordingUrl =
            getString(R.string.ticker_browser_mirroring_to, airDevice.getHost() + ":"
                + airDevice.getPort());
        notificationViews.setTextViewText(R.id.size, recordingUrl);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
        notificationBuilder.setTicker(getString(R.string.ticker_browser_started));
        // Stored so getRecordingUrl can report where the mirror is reachable. It is removed when
        // the worker stops, fails or errors.
        prefs.putString("ScreenWorkService:RecordingUrl", recordingUrl);
        break;
      default:
        break;
    }

    showNotification();
  }

  /**
   * Restores the idle look built by initRemoteViews. The ticker text follows recordingType, which
   * still holds the stopped session's type.
   */
  private void onRecordingStopped() {
    notificationViews.setViewVisibility(R.id.broadcast, View.VISIBLE);
    notificationViews.setImageViewResource(R.id.record, R.drawable.ic_notification_start_dark);
    notificationViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
    notificationViews.setTextViewText(R.id.size, "0B");
    notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
    if (recordingType == RECORDING_TYPE_DEFAULT) {
      notificationBuilder.setTicker(getString(R.string.ticker_recording_stopped));
    } else if (recordingType == RECORDING_TYPE_AIRPLAY) {
      notificationBuilder.setTicker(getString(R.string.ticker_airplay_stopped));
    } else if (recordingType == RECORDING_TYPE_LIVE) {
      notificationBuilder.setTicker(getString(R.string.ticker_live_stopped));
    } else if (recordingType == RECORDING_TYPE_BROWSER) {
      notificationBuilder.setTicker(getString(R.string.ticker_browser_stopped));
    }

    showNotification();
  }

  /**
   * Handles every worker message on workerLooper, so these cases never run at the same time as
   * each other. Broadcasts, start commands and the recorder listener only post into it.
   */
  private void dispatchMessage(Message message) {
    switch (message.what) {
      case MSG_TASK_SHOW_MEM_INFO:
        // The next poll is scheduled before the work, so polling continues until MSG_TASK_CLEAN_UP
        // removes it. The first poll comes 1 s after start. The following gaps are 1 s, 2 s, 3 s
        // and so on, until the interval reaches 60 s and stays there.
        workerHandler.sendEmptyMessageDelayed(MSG_TASK_SHOW_MEM_INFO, refreshIntervalMs);
        notificationViews.setTextViewText(R.id.size, FileUtil.formatSize(new File(outputPath).length()));
        showNotification();
        if (refreshIntervalMs < 60 * 1000) {
          refreshIntervalMs += 1000;
        }
        break;
      case MSG_ACTION_TOGGLE_RECORDING:
        Logger.debug(TAG, "MSG_ACTION_TOGGLE_RECORDING");
        synchronized (stateLock) {
          // From IDLE the user goes through BroadcastActivity's verify flow instead of starting
          // directly. From RUNNING a stop is queued. While WORKING the toggle is ignored, so a
          // pending start or stop is not doubled.
          if (workerState == WORKER_STATE_IDLE) {
            PermissionUtil.check(this);
            BroadcastActivity.startVerify(getBaseContext());
          } else if (workerState == WORKER_STATE_RUNNING) {
            workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
          }
        }
        break;
      case MSG_ACTION_START_RECORDING:
        Logger.debug(TAG, "MSG_ACTION_START_RECORDING");
        // A user start cancels any pending auto-retry, so the retry cannot fire a second start.
        workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);
        synchronized (stateLock) {
          if (workerState == WORKER_STATE_IDLE) {
            // Moving to WORKING before recorder.start means a second START, arriving before the
            // listener answers, fails the IDLE check and is ignored.
            workerState = WORKER_STATE_WORKING;

            sourceId = Navigator.getSourceId(this);

            recorder = NGLWorker.create(sourceId);
            recorder.setContext(this);
            recorder.setMediaProjection(projection);
            recorder.setListener(workerListener);

            Bundle data = message.getData();
            // The type picks the format and output. Airplay and live sessions send to the URL from
            // the intent, and browser sessions write under httpdPath. Any other type, including a
            // message without data, records a local file in the screencast directory named with
            // recordTitle.
            if (data != null && data.getInt(INTENT_EXTRA_TYPE, 0) == RECORDING_TYPE_AIRPLAY) {
              outputFormat = Navigator.getAirPlayFormat(this, DeviceUtil.getScreenSize(this));
              recordingType = RECORDING_TYPE_AIRPLAY;

              outputPath = data.getString(INTENT_EXTRA_USER_URL);
            } else if (data != null
                && data.getInt(INTENT_EXTRA_TYPE, 0) == RECORDING_TYPE_LIVE) {
              outputPath = data.getString(INTENT_EXTRA_USER_URL);
              // A URL starting with rtmp gets the RTMP format, and any other live URL gets the
              // generic live format. The URL extra must be non-null for live starts.
              if (outputPath.startsWith("rtmp")) {
                outputFormat = Navigator.getRtmpFormat(this, DeviceUtil.getScreenSize(this));
              } else {
                outputFormat = Navigator.getLiveFormat(this, DeviceUtil.getScreenSize(this));
              }
              recordingType = RECORDING_TYPE_LIVE;
            } else if (data != null
                && data.getInt(INTENT_EXTRA_TYPE, 0) == RECORDING_TYPE_BROWSER) {
              outputFormat = Navigator.getBrowserFormat(this, DeviceUtil.getScreenSize(this));
              recordingType = RECORDING_TYPE_BROWSER;
              outputPath = getOutputPath(outputFormat, httpdPath);
            } else {
              outputFormat = Navigator.getRecordFormat(this, DeviceUtil.getScreenSize(this));
              recordingType = RECORDING_TYPE_DEFAULT;
              outputPath = buildOutputPath(outputFormat, Navigator.getScreencastDir(this), recordTitle);
            }
            // Persisted before the start result, so getRecordingType already reports this session
            // while it is still WORKING.
            prefs.putInt("ScreenWorkerService:RecordingType", recordingType);

            recorder.setOutputFormat(outputFormat);
            recorder.setOutput(outputPath, castApi.getHeaders());
            // The outcome arrives later through workerListener, as MSG_WORKER_STARTED or
            // MSG_WORKER_START_FAILED.
            recorder.start();
          }
        }
        break;
      case MSG_ACTION_STOP_RECORDING:
        Logger.debug(TAG, "MSG_ACTION_STOP_RECORDING");
        // A user stop cancels pending auto-retries as well.
        workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);
        synchronized (stateLock) {
          // Duplicates call guard
          if (workerState == WORKER_STATE_RUNNING) {
            // The state returns to WORKING until the listener reports STOPPED or STOP_FAILED. A
            // repeated stop in the meantime matches neither branch.
            workerState = WORKER_STATE_WORKING;
            recorder.stop();
          } else if (stopping) {
            workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
          }
        }
        break;
      case MSG_TASK_CLEAN_UP:
        Logger.debug(TAG, "MSG_TASK_CLEAN_UP: %s", stopping);
        // Removes both pollers, so no size or app update touches the notification after the stop.
        workerHandler.removeMessages(MSG_TASK_SHOW_MEM_INFO);
        workerHandler.removeMessages(MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO);
        // On the quit path the flag is reset and the screen source shut down, instead of redrawing
        // the idle notification that stopForeground already removed.
        if (stopping) {
          stopping = false;
          if (NGLScreen.isRunning()) {
            NGLScreen.shutdown();
          }
        } else {
          onRecordingStopped();
        }
        break;
      case MSG_ACTION_SET_ROTATION:
        Logger.debug(TAG, "MSG_ACTION_SET_ROTATION");
        synchronized (stateLock) {
          // Ignore if we have already stopped
          if (workerState == WORKER_STATE_RUNNING) {
            // Rotation only reformats a running recorder. A rotation while IDLE or WORKING is
            // dropped, not deferred.
            recorder.updateFormat(Navigator.getRotatedFormat(this, DeviceUtil.getScreenSize(this)));
          }
        }
        break;
      case MSG_WORKER_STARTED:
        Logger.debug(TAG, "MSG_WORKER_STARTED");
        synchronized (stateLock) {
          // Set before onRecordingStarted, so a toggle handled afterwards sees RUNNING and queues
          // a stop.
          workerState = WORKER_STATE_RUNNING;
        }

        PermissionUtil.check(this);
        onRecordingStarted();
        notifyStatusChanged(WORKER_STATUS_STARTED, 0);
        break;
      case MSG_WORKER_STOPPED:
        Logger.debug(TAG, "MSG_WORKER_STOPPED");
        synchronized (stateLock) {
          workerState = WORKER_STATE_IDLE;
          prefs.putInt("ScreenWorkerService:RecordingType", -1);
          prefs.remove("ScreenWorkService:RecordingUrl");
        }

        PermissionUtil.check(this);
        // CLEAN_UP is only queued, so the rename, toast and media scan below finish first within
        // this message.
        workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
        // Only local recordings are saved to a file
        if (recordingType == RECORDING_TYPE_DEFAULT) {
          // Renaming may change outputPath, so the toast and the media scan use the final name.
          outputPath = renameByTopApp(outputPath);
          ToastUtil.show(this, 0,
              getString(R.string.toast_screencast_saved, outputPath),
              1);
          MediaScannerConnection.scanFile(
              this,
              new String[]{outputPath},
              new String[]{"video/*"},
              null);
        }
        notifyStatusChanged(WORKER_STATUS_STOPPED, 0);
        break;
      case MSG_WORKER_START_FAILED:
        Logger.error(TAG, "MSG_WORKER_START_FAILED");
        synchronized (stateLock) {
          workerState = WORKER_STATE_IDLE;
          prefs.putInt("ScreenWorkerService:RecordingType", -1);
          prefs.remove("ScreenWorkService:RecordingUrl");
        }

        PermissionUtil.check(this);

        // arg1 holds the recorder's code, placed there by workerListener.
        int code = message.arg1;

        if (code == ERROR_START_RECORDER) {
          ToastUtil.show(this, 0,
              getString(R.string.toast_worker_start_failed_recorder), 1);
        } else if (code == ERROR_START_SOURCE) {
          ToastUtil.show(this, 0,
              getString(R.string.toast_worker_start_failed_source), 1);
        }

        notifyStatusChanged(WORKER_STATUS_START_FAILED, code);

        // Retry after 10 seconds
        if ((Navigator.isAutoRetryEnabled(this) && DeviceUtil.isOnline(this))) {
          // A retry is only a queued RESTART. Any START or STOP removes it, and RESTART acts only
          // if the state is still IDLE.
          workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10 * 1000);
        }
        break;
      case MSG_WORKER_STOP_FAILED:
        Logger.error(TAG, "MSG_WORKER_STOP_FAILED");
        synchronized (stateLock) {
          workerState = WORKER_STATE_IDLE;
          prefs.putInt("ScreenWorkerService:RecordingType", -1);
          prefs.remove("ScreenWorkService:RecordingUrl");
        }

        ToastUtil.show(this, 0,
            getString(R.string.toast_worker_stop_failed), 1);
        workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
        notifyStatusChanged(WORKER_STATUS_STOP_FAILED, ERROR_STOP_FAILED);
        break;
      case MSG_WORKER_ERROR_OCCURRED:
        Logger.error(TAG, "MSG_WORKER_ERROR_OCCURRED");
        synchronized (stateLock) {
          workerState = WORKER_STATE_IDLE;
          prefs.putInt("ScreenWorkerService:RecordingType", -1);
          prefs.remove("ScreenWorkService:RecordingUrl");
        }

        // Codes other than the two listed keep the generic error text.
        int errorCode = message.arg1;
        String reason = getString(R.string.toast_worker_error_occurred);
        switch (errorCode) {
          case ERROR_SERVER_DIE:
            reason = getString(R.string.toast_worker_error_server_die);
            break;
          case ERROR_NETWORK:
            reason = getString(R.string.toast_worker_error_network_error);
            break;
        }

        ToastUtil.show(this, 0,
            reason, 1);
        workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
        notifyStatusChanged(WORKER_STATUS_ERROR_OCCURRED, errorCode);

        // Retry after 10 seconds
        if ((Navigator.isAutoRetryEnabled(this) && DeviceUtil.isOnline(this))) {
          workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10 * 1000);
        }
        break;
      case MSG_ACTION_RESTART_RECORDING:
        Logger.debug(TAG, "MSG_ACTION_RESTART_RECORDING");
        synchronized (stateLock) {
          // Only airplay and live sessions are retried. The saved device or name and the URL are
          // replayed through startService, which re-enters onStartCommand and queues a fresh
          // START. Local and browser sessions are not restarted.
          if (workerState == WORKER_STATE_IDLE) {
            switch (recordingType) {
              case RECORDING_TYPE_AIRPLAY:
                startAirPlay(this, airDevice, outputPath);
                break;
              case RECORDING_TYPE_LIVE:
                startLiveCast(this, liveName, outputPath);
                break;
            }
          }
        }
        break;
      case MSG_ACTION_BLUR_SCREEN:
        Logger.debug(TAG, "MSG_ACTION_BLUR_SCREEN");
        synchronized (stateLock) {
          if (workerState == WORKER_STATE_RUNNING) {
            // Blur and clear reach only a running recorder. They come from the BLOCK_SCREEN and
            // RESUME_SCREEN broadcasts.
            recorder.blurScreen();
          }
        }
        break;
      case MSG_ACTION_CLEAR_SCREEN:
        Logger.debug(TAG, "MSG_ACTION_CLEAR_SCREEN");
        synchronized (stateLock) {
          if (workerState == WORKER_STATE_RUNNING) {
            recorder.clearScreen();
          }
        }
        break;
      case MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO:
        // A package name from the DETERMIN_APPLICATION broadcast is looked up directly. Without
        // one, below 5.0 castInfo is refreshed through updateCastInfo and the poll repeats every 3
        // s. On 5.0 and above nothing is refreshed: castInfo keeps its last value and is counted
        // again if it is set.
        if (message.obj != null) {
          castInfo = AppInstallUtils.getCastInfo(this, (String) message.obj);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          castInfo = AppInstallUtils.updateCastInfo(this, castInfo);
          workerHandler.sendEmptyMessageDelayed(MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO, 1000 * 3);
        }

        if (castInfo != null) {
          // Counts per app name. For example, three detections of the same app leave its count at
          // 3. The package name is added to castedApps.
          int count = appCastCounts.get(castInfo.appName) == null ? 0 : appCastCounts.get(castInfo.appName);
          appCastCounts.put(castInfo.appName, ++count);
          castedApps.add(castInfo.packageName);

          if (recordingType == RECORDING_TYPE_LIVE) {
            // Only live sessions report. Elapsed time is converted to seconds, so 2,500,000,000 ns
            // gives 2.5, and posted with castInfo. castInfo is also serialized with MessagePack
            // into the stream metadata; a serialization failure is only logged.
            castApi.postCastInfo(castInfo, (System.nanoTime() - startTimeNanos) / (double) 1000000000L);
            try {
              recorder.sendMetadata(new MessagePack().write(castInfo));
            } catch (IOException e) {
              Logger.debug(TAG, e);
            }
          }
        }
        break;
    }
  }

  /**
   * Runs on uiHandler's looper, the main thread. Each overlay is shown only if its setting is on,
   * while hiding always tears down both overlays and BubbleService.
   */
  private void dispatchBubbleMessage(Message message) {
    switch (message.what) {
      case MSG_BUBBLE_TASK_SHOW_BUBBLE:
        if (Navigator.isBubbleEnabled(this)) {
          showBubble();
        }
        if (Navigator.isFloatingPanelEnabled(this)) {
          showFloatingPanel();
        }
        break;
      case MSG_BUBBLE_TASK_HIDE_BUBBLE:
        BubbleService.hide(this);
        BubbleService.detach(this);
        hideBubble();
        hideFloatingPanel();
        break;
      case MSG_BUBBLE_TASK_APPEND_TO_WM:
        if (Navigator.isFloatingPanelEnabled(this)) {
          showFloatingPanel();
        }
        break;
      case MSG_BUBBLE_TASK_DETACH_FROM_WM:
        hideFloatingPanel();
        break;
    }
  }

  /**
   * Needs overlay permission; without it nothing is shown. The bubble is created once and reused,
   * and each show passes the current user id, the small avatar and whether the session is live.
   */
  private void showBubble() {
    if (AppInstallUtils.canDrawOverlays(getBaseContext())) {
      if (bubble == null) {
        String userId = prefs.getString("user_id", null);

        bubble = new Bubble(this, userId);
      }
      String userId = prefs.getString("user_id", null);
      String avatarSmall = prefs.getString("avatar_small", null);
      bubble.show(userId, avatarSmall, recordingType == RECORDING_TYPE_LIVE);
    }
  }

  /**
   * Stops BubbleService, hides and dismisses the bubble, then drops it so the next show builds a
   * new one. Does nothing when no bubble exists.
   */
  private void hideBubble() {
    if (bubble != null) {
      BubbleService.stop(this);
      String userId = prefs.getString("user_id", null);
      bubble.hide(userId);
      bubble.dismiss();
      bubble = null;
    }
  }

  /**
   * Needs overlay permission. The panel is created once and shown again on later calls until
   * hideFloatingPanel drops it.
   */
  private void showFloatingPanel() {
    if (AppInstallUtils.canDrawOverlays(getBaseContext())) {
      if (floatingPanel == null) {
        String userId = prefs.getString("user_id", null);

        floatingPanel = new FloatingPanel(this, userId);
      }
      floatingPanel.show();
    }
  }

  /**
   * Dismisses and drops the panel so the next show builds a new one. Does nothing when no panel
   * exists.
   */
  private void hideFloatingPanel() {
    if (floatingPanel != null) {
      floatingPanel.dismiss();
      floatingPanel = null;
    }
  }

  /**
   * Forwards configuration changes only to overlays that exist. The recorder's rotation is handled
   * separately, through ACTION_CONFIGURATION_CHANGED and MSG_ACTION_SET_ROTATION.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (bubble != null) {
      bubble.onConfigurationChanged(newConfig);
    }
    if (floatingPanel != null) {
      floatingPanel.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Broadcasts the new status with the session type and device, then drives the overlays: a live
   * start shows the bubble, and every stop or failure hides it. code is used only in the tracked
   * failure event and is not put into the broadcast.
   */
  private void notifyStatusChanged(int status, int code) {
    Intent intent = new Intent();
    intent.setAction(ACTION_STATUS_CHANGED);
    intent.putExtra(INTENT_EXTRA_TYPE, recordingType);
    intent.putExtra("status", status);
    intent.putExtra(ScreenWorkerService.DEVICE, airDevice);
    sendBroadcast(intent);

    switch (status) {
      case WORKER_STATUS_STOPPED:
        uiHandler.sendEmptyMessage(MSG_BUBBLE_TASK_HIDE_BUBBLE);
        if (recordingType == RECORDING_TYPE_LIVE) {
          ShouApplication.trackEvent(this, "Detect report", "Broadcast detect", "Broadcast success");
        }
        break;
      case WORKER_STATUS_STARTED:
        if (recordingType == RECORDING_TYPE_LIVE) {
          uiHandler.sendEmptyMessage(MSG_BUBBLE_TASK_SHOW_BUBBLE);
        }
        break;
      case WORKER_STATUS_STOP_FAILED:
      case WORKER_STATUS_START_FAILED:
      case WORKER_STATUS_ERROR_OCCURRED:
        uiHandler.sendEmptyMessage(MSG_BUBBLE_TASK_HIDE_BUBBLE);
        if (recordingType == RECORDING_TYPE_LIVE) {
          ShouApplication.trackEvent(this, "Detect report", "Broadcast detect", "Broadcast failed", code);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Moves the recorder's callbacks onto workerHandler, so every state change happens on the worker
   * looper. Start-failed and error statuses carry their code in arg1, and statuses not listed are
   * ignored.
   */
  private NGLWorkerListener workerListener = new NGLWorkerListener() {

    @Override
    public void onStatusChanged(int status, int code) {
      // Locking the service instance serializes the two callbacks with each other only. It is a
      // different lock from stateLock.
      synchronized (ScreenWorkerService.this) {
        switch (status) {
          case WORKER_STATUS_STARTED:
            Logger.debug("ScreenWorkerService", "NGLWorkerListener.STATUS_STARTED");
            workerHandler.sendEmptyMessage(MSG_WORKER_STARTED);
            break;
          case WORKER_STATUS_START_FAILED:
            Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_START_FAILED");
            workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_START_FAILED,
                code, 0));
            break;
          case WORKER_STATUS_STOPPED:
            Logger.debug("ScreenWorkerService", "NGLWorkerListener.STATUS_STOPPED");
            workerHandler.sendEmptyMessage(MSG_WORKER_STOPPED);
            break;
          case WORKER_STATUS_STOP_FAILED:
            Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_STOP_FAILED");
            workerHandler.sendEmptyMessage(MSG_WORKER_STOP_FAILED);
            break;
          case WORKER_STATUS_ERROR_OCCURRED:
            Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_ERROR_OCCURRED");
            workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_ERROR_OCCURRED,
                code, 0));
            break;
        }
      }
    }

    @Override
    public void onCastSession(String result) {
      synchronized (ScreenWorkerService.this) {
        Logger.info(TAG, "Cast session %s", result);
      }
    }
  };

  /**
   * The permission argument delivers only broadcasts from senders holding the package's
   * WORKER_ACTION permission. This method is called with true in onCreate and false in onDestroy,
   * and the calls must stay paired.
   */
  private void setReceiverRegistered(boolean register) {
    if (register) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_CUSTOM_RECORD);
      filter.addAction(ACTION_CUSTOM_BROADCAST);
      filter.addAction(ACTION_CUSTOM_QUIT);
      filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
      filter.addAction(ACTION_CUSTOM_BLOCK_SCREEN);
      filter.addAction(ACTION_CUSTOM_RESUME_SCREEN);
      filter.addAction(ACTION_CUSTOM_DETERMIN_APPLICATION);
      registerReceiver(statusReceiver, filter, getPackageName() + ".permission.WORKER_ACTION", null);
    } else {
      unregisterReceiver(statusReceiver);
    }
  }

  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Configuration changes are taken from any package. Every custom action must also name this
      // app's package, as the notification buttons and toggleRecording do.
      if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
        workerHandler.sendEmptyMessage(MSG_ACTION_SET_ROTATION);
      } else if (TextUtils.equals(intent.getPackage(), getPackageName())) {
        if (ACTION_CUSTOM_RECORD.equals(action)) {
          workerHandler.sendEmptyMessage(MSG_ACTION_TOGGLE_RECORDING);
        } else if (ACTION_CUSTOM_QUIT.equals(action)) {
          // stopping is set before the stop message. The worker then either shuts NGLScreen down
          // after the recorder stops or, when idle, cleans up at once.
          stopping = true;
          workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
          BubbleService.stop(context);
          // Removes the foreground notification and ends the service without waiting for the
          // worker to finish.
          stopForeground(true);
          stopSelf();
        } else if (ACTION_CUSTOM_BROADCAST.equals(action)) {
          PermissionUtil.check(ScreenWorkerService.this);
          BroadcastActivity.start(getBaseContext());
        } else if (ACTION_CUSTOM_BLOCK_SCREEN.equals(action)) {
          workerHandler.sendEmptyMessage(MSG_ACTION_BLUR_SCREEN);
        } else if (ACTION_CUSTOM_RESUME_SCREEN.equals(action)) {
          workerHandler.sendEmptyMessage(MSG_ACTION_CLEAR_SCREEN);
        } else if (ACTION_CUSTOM_DETERMIN_APPLICATION.equals(action)) {
          // The package name travels as message.obj. A missing extra makes the handler take its
          // no-package branch.
          String packageName = intent.getStringExtra("packageName");
          workerHandler.sendMessage(workerHandler.obtainMessage(
              MSG_TASK_REQUEST_CUSTOM_APPLICATION_INFO,
              packageName));
        }
      }
    }
  };

  /**
   * With a projection, it registers one shared callback that ends the service when the projection
   * stops. Without one, it watches the NGLScreen binder and stops the service if linking fails.
   */
  @TargetApi(21)
  private void bindProjectionCallback() {
    if (projection != null) {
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

  /**
   * Stops any recording and the service when the NGLScreen process dies.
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
   * Holds the service weakly; a message arriving after the service is no longer reachable is
   * dropped.
   */
  private static final class WorkerMessageHandler extends WeakReferenceHandler<ScreenWorkerService> {

    public WorkerMessageHandler(ScreenWorkerService reference, Looper looper) {
      super(reference, looper);
    }

    @Override
    public void handleMessage(Message msg) {
      ScreenWorkerService reference = getReference();
      if (reference != null) {
        reference.dispatchMessage(msg);
      }
    }
  }

  /**
   * Holds the service weakly like WorkerMessageHandler, but routes messages to
   * dispatchBubbleMessage.
   */
  private static final class BubbleMessageHandler extends WeakReferenceHandler<ScreenWorkerService> {

    public BubbleMessageHandler(ScreenWorkerService reference, Looper looper) {
      super(reference, looper);
    }

    @Override
    public void handleMessage(Message msg) {
      ScreenWorkerService reference = getReference();
      if (reference != null) {
        reference.dispatchBubbleMessage(msg);
      }
    }
  }

  /* PUBLIC API */

  /**
   * Creates the media projection from the given screen capture result intent.
   *
   * @return succeeded
   */
  @SuppressLint("NewApi")
  public static boolean setMediaProjection(Context context, Intent intent) {
    // The old projection's callback is removed, but projectionCallback is kept, so
    // bindProjectionCallback can register the same object on the new projection.
    if (projection != null && projectionCallback != null) {
      projection.unregisterCallback(projectionCallback);
    }

    projection =
        ((MediaProjectionManager) context.getApplicationContext()
            .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(
            Activity.RESULT_OK, intent);
    // false means no projection was obtained, and the static field is now null.
    return projection != null;
  }

  /**
   * Start the recording service
   */
  public static void startWorker(Context context) {
    // Starts without a type extra, so onStartCommand queues nothing. The service still stops at
    // once if neither NGLScreen nor a projection is available.
    context.startService(new Intent(context.getApplicationContext(), ScreenWorkerService.class));
  }

  /**
   * If the service already runs, sends a listen command so the projection callback or binder watch
   * is registered for the current projection.
   */
  public static void startOrListen(Context context) {
    if (!isRunning(context)) {
      startWorker(context);
    } else {
      Intent intent = new Intent(context, ScreenWorkerService.class);
      intent.putExtra(INTENT_EXTRA_LISTEN, true);
      context.startService(intent);
    }
  }

  /**
   * Each start helper sets a type extra for onStartCommand. This one passes the device and target
   * URL, which auto-retry reuses.
   */
  public static void startAirPlay(Context context, AirDevice airDevice, String url) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, RECORDING_TYPE_AIRPLAY);
    intent.putExtra(ScreenWorkerService.DEVICE, airDevice);
    intent.putExtra(INTENT_EXTRA_USER_URL, url);
    context.startService(intent);
  }

  /**
   * Whether the URL starts with rtmp decides the output format when START is handled.
   */
  public static void startLiveCast(Context context, String liveName, String url) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, RECORDING_TYPE_LIVE);
    intent.putExtra(ScreenWorkerService.INTENT_EXTRA_LIVE_NAME, liveName);
    intent.putExtra(INTENT_EXTRA_USER_URL, url);
    context.startService(intent);
  }

  /**
   * Shows the floating panel, if enabled, through uiHandler; recording is not touched.
   */
  public static void requestShowPanel(Context context) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, MSG_LIVE_REQUEST_SHOW_BUTTON);
    context.startService(intent);
  }

  public static void requestHidePanel(Context context) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, MSG_LIVE_REQUEST_HIDE_BUTTON);
    context.startService(intent);
  }

  /**
   * title becomes the first part of the file name. A null or empty title gives a name made only of
   * the timestamp.
   */
  public static void startRecording(Context context, String title) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, RECORDING_TYPE_DEFAULT);
    intent.putExtra(ScreenWorkerService.INTENT_EXTRA_RECORD_TITLE, title);
    context.startService(intent);
  }

  /**
   * No URL is passed: the output goes under httpdPath, and the notification shows the device's
   * host and port.
   */
  public static void startBrowserMirror(Context context, AirDevice airDevice) {
    Intent intent = new Intent(context, ScreenWorkerService.class);
    intent.putExtra(INTENT_EXTRA_TYPE, RECORDING_TYPE_BROWSER);
    intent.putExtra(ScreenWorkerService.DEVICE, airDevice);
    context.startService(intent);
  }

  /**
   * Goes through statusReceiver instead of startService, so the broadcast has no effect unless the
   * service is running with its receiver registered.
   */
  public static void toggleRecording(Context context) {
    Intent intent = new Intent(ACTION_CUSTOM_RECORD);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  /**
   * Reads the value the service persists: -1 means no recording, otherwise a RECORDING_TYPE_
   * value.
   */
  public static int getRecordingType(Context context) {
    return new KeyValueStore(context).getInt("ScreenWorkerService:RecordingType", -1);
  }

  /**
   * Empty unless a browser mirror session has started.
   */
  public static String getRecordingUrl(Context context) {
    return new KeyValueStore(context).getString("ScreenWorkService:RecordingUrl", "");
  }

  /**
   * Scans ActivityManager's running services for this class name in this app's package.
   */
  public static boolean isRunning(Context context) {
    ActivityManager manager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (service.service.getClassName()
          .equals("com.zenmelix.shou.service.ScreenWorkerService")
          && service.service.getPackageName()
          .equals(context.getPackageName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps the format type to a file extension. Type 1 and any unknown type fall back to .ts, but
   * buildOutputPath handles type 1 before reaching here.
   */
  private String getFileExtension(OutputFormat outputFormat) {
    switch (outputFormat.getFormatType()) {
      case 2:
        return ".mkv";
      case 3:
        return ".mp4";
      case 4:
        return ".mov";
      case 5:
        return ".flv";
      case 6:
        return ".avi";
      default:
        return ".ts";
    }
  }

  /**
   * Builds a path without a title, as browser mirroring needs.
   */
  private String getOutputPath(OutputFormat outputFormat, String outputDirectoryName) {
    return buildOutputPath(outputFormat, outputDirectoryName, null);
  }

  /**
   * Creates the directory when needed. For format type 1 it resets httpdPath/hls, renders the page
   * template with the device address and returns the playlist path. Any other format gets a
   * timestamped file in the directory.
   */
  private String buildOutputPath(
      OutputFormat outputFormat,
      String outputDirectoryName,
      String title) {
    String outputPath = "";
    File screencastDir = new File(outputDirectoryName);
    if (!screencastDir.exists()) {
      screencastDir.mkdirs();
    }

    // Format type 1 is served as HLS through the local http server
    if (outputFormat != null && outputFormat.getFormatType() == 1) {
      // An existing hls directory is emptied, so segments from an earlier session are not served.
      File downloads = new File(httpdPath + "/hls");
      if (!downloads.exists()) {
        downloads.mkdirs();
      } else {
        FileUtil.deleteContents(downloads, false);
      }

      FileReader fr = null;
      BufferedReader br = null;

      FileWriter fw = null;
      BufferedWriter bw = null;

      try {
        fr = new FileReader(httpdPath + "/template.html");
        br = new BufferedReader(fr);

        fw = new FileWriter(httpdPath + "/__.html");
        bw = new BufferedWriter(fw);

        String line = br.readLine();
        while (line != null) {

          // Each placeholder becomes host:port, so host h and port 8080 give h:8080. Any failure
          // is only logged, and the playlist path is still returned.
          line = line.replaceAll("\\{\\{SERVER\\}\\}", airDevice.getHost() + ":" + airDevice.getPort());
          bw.write(line);
          bw.newLine();
          line = br.readLine();
        }
      } catch (Exception e) {
        Logger.debug(TAG, e);
      } finally {
        FileUtil.closeQuietly(bw);
        FileUtil.closeQuietly(fw);
        FileUtil.closeQuietly(br);
        FileUtil.closeQuietly(fr);
      }

      outputPath = httpdPath + "/hls/index.m3u8";
    } else {
      // For example, directory d, title Game and the mp4 format give d/Game-, then the timestamp,
      // then .mp4. Without a title the result is d/, then the timestamp and extension.
      if (TextUtils.isEmpty(title)) {
        outputPath =
            outputDirectoryName + "/" + TimeUtil.getTimestamp() + getFileExtension(outputFormat);
      } else {
        outputPath =
            outputDirectoryName + "/" + title + "-" + TimeUtil.getTimestamp() + getFileExtension(outputFormat);
      }
    }

    return outputPath;
  }

  /**
   * Prefixes the file name with the app detected most often. On a tie the first key reached in
   * iteration wins, because only a strictly larger count replaces the leader.
   */
  private String renameByTopApp(String outputPath) {
    String top = null;
    int freq = 0;
    for (String key : appCastCounts.keySet()) {
      Logger.verbose(TAG, "Frequency--%s: %d", key, appCastCounts.get(key));
      if (appCastCounts.get(key) > freq) {
        top = key;
        freq = appCastCounts.get(key);
      }
    }

    Logger.info(TAG, "Decision--%s", top);

    // With no detections, top stays null and the path is returned unchanged.
    if (!TextUtils.isEmpty(top)) {
      top = FileUtil.toFileName(top);

      Logger.info(TAG, "Decision--%s", top);

      // For example, top app Game and path /a/b/1.mp4 give /a/b/Game-1.mp4, after the name passes
      // through FileUtil.toFileName.
      int index = outputPath.lastIndexOf("/") + 1;

      String oldName = outputPath.substring(index);
      String newName = outputPath.substring(0, index) + top + "-" + oldName;
      Logger.debug(TAG, "renameFileBasedOnApplication: %s, %s, %s", outputPath, oldName, newName);

      boolean bFlag2;
      // If the rename fails, the original path is returned and still names the file.
      if (!new File(outputPath).renameTo(new File(newName))) {
        bFlag2 = false;
      } else {
        bFlag2 = true;
      }
      if (bFlag2) {
        outputPath = newName;
      }
    }

    return outputPath;
  }
}
