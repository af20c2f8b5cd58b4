/*
 * Starts a broadcast: each time the activity is created or receives a new intent, it gets screen
 * capture going and shows either the setup fragment or the streaming fragment. On Lollipop and
 * later it asks for screen capture permission unless the worker service is already running, and it
 * prepares NGLScreen without starting the worker. On older versions, NGLScreen becoming ready is
 * what starts the worker. A refused or failed capture request sets a flag, which onPostResume
 * turns into the no-permission fragment.
 */
package tv.shou.android.ui.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import es.dmoral.toasty.Toasty;

import io.vec.ngl.NGLScreen;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.service.ScreenWorkerService;
import tv.shou.android.util.SystemUtils;

public class RecordActivity extends ToolbarActivity {

  /**
   * Set in onActivityResult and consumed in onPostResume. Results arrive before the activity
   * resumes, and a fragment transaction committed while the state still counts as saved throws.
   */
  private boolean fallbackPending = false;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_fragment);

    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

    showContentFragment();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    showContentFragment();
  }

  private void showContentFragment() {
    if (SystemUtils.isAtLeastLollipop()) {
      requestScreenCapture();
      initNglScreen(false);
    } else {
      initNglScreen(true);
    }

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.root_container, getCurrentFragment())
        .commit();
  }

  @SuppressLint("NewApi")
  private void requestScreenCapture() {
    // Same test that getCurrentFragment uses: capture is requested when no recording type is set
    // (-1) or the service is not running; otherwise the running service is started again.
    if (ScreenWorkerService.getRecordingType(getBaseContext()) == -1
        || !ScreenWorkerService.isServiceRunning(getBaseContext())) {
      // 1. Request screen capture permission
      MediaProjectionManager manager =
          (MediaProjectionManager) getBaseContext().getApplicationContext()
              .getSystemService(MEDIA_PROJECTION_SERVICE);
      try {
        // Request code 7777 is matched in onActivityResult.
        startActivityForResult(manager.createScreenCaptureIntent(), 7777);
      } catch (ActivityNotFoundException e) {
        Toasty.error(this, "System don't support broadcast feature").show();
      }
    } else {
      // 2. Start service
      ScreenWorkerService.start(getBaseContext());
    }
  }

  @SuppressLint("NewApi")
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7777) {
      // Capture counts as granted only when the user accepted and the service took the projection;
      // any other outcome leads to the no-permission screen.
      if (resultCode == RESULT_OK && ScreenWorkerService.setProjection(getBaseContext(), data)) {
        ScreenWorkerService.ensureRunning(getBaseContext());
      } else {
        fallbackPending = true;
      }
    }
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    if (fallbackPending) {
      showNoPermissionFragment();
    }
    // Cleared on every resume, so the fallback shows only once per failed request.
    fallbackPending = false;
  }

  private void initNglScreen(final boolean startWorker) {
    // If NGLScreen is already ready, the service starts whatever startWorker says; otherwise
    // startWorker decides whether readiness starts the service and whether failure shows the
    // no-permission screen.
    if (NGLScreen.isReady()) {
      ScreenWorkerService.start(getBaseContext());
    } else {
      NGLScreen.prepare(getBaseContext().getApplicationContext(), new NGLScreen.Callback() {
        @Override public void onReady() {
          if (startWorker) {
            ScreenWorkerService.start(getBaseContext());
          }
        }

        @Override public void onFailed() {
          if (startWorker) {
            showNoPermissionFragment();
          }
        }
      });
    }
  }

  private void showNoPermissionFragment() {
    if (!isFinishing()) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.root_container, NoPermissionFragment.newInstance());
      transaction.commit();
    }
  }

  public void relaunch() {
    Intent intent = new Intent(this, RecordActivity.class);
    // CLEAR_TOP removes any activities above the existing RecordActivity in the task; both
    // transitions use the same animation resource.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    overridePendingTransition(R.anim.invariability, R.anim.invariability);
  }

  public static void startFromActivity(final Activity activity) {
    Intent intent = new Intent(activity, RecordActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_in_bottom_right, R.anim.invariability);
  }

  public static void startFromContext(final Context context) {
    Intent intent = new Intent(context, RecordActivity.class);
    // NEW_TASK is required when starting an activity from a context that is not an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override public void finish() {
    super.finish();
    // The exit animation is chosen right after finish: recording types 0 and 2 slide out toward
    // the bottom right, and any other type slides straight down.
    switch (ScreenWorkerService.getRecordingType(getApplicationContext())) {
      case 0:
      case 2:
        overridePendingTransition(R.anim.invariability, R.anim.slide_out_bottom_right);
        break;
      default:
        overridePendingTransition(R.anim.invariability, R.anim.slide_out_bottom);
        break;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Activity specific methods
  ///////////////////////////////////////////////////////////////////////////

  private LiveFragment liveFragment;

  /**
   * Also sets the toolbar title. Each fragment is created once and cached, so later calls return
   * the same instance.
   */
  public Fragment getCurrentFragment() {
    getSupportActionBar().setTitle(getResources().getString(R.string.activity_screen_fab_broadcast));
    if (ScreenWorkerService.getRecordingType(getApplicationContext()) == -1
        || !ScreenWorkerService.isServiceRunning(getApplicationContext())) {
      if (liveFragment == null) {
        liveFragment = LiveFragment.newInstance();
      }
      return liveFragment;
    } else {
      if (streamingFragment == null) {
        streamingFragment = StreamingFragment.newInstance();
      }
      return streamingFragment;
    }
  }

  private StreamingFragment streamingFragment;
}
