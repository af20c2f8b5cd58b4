/*
 * Hosts the single screen for mirroring, recording, broadcasting or an already running stream,
 * picked from the record_type extra (default 2) and from ScreenWorkerService state. On devices
 * with media projection it asks for screen capture permission and starts capture from the result;
 * otherwise it starts the service after NGLScreen initializes. A refused permission or a failed
 * initialization replaces the content with NoPermissionFragment. Static launch helpers pick enter
 * animations that finish() mirrors on exit.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.ngl.NGLScreen;
import io.vec.util.PermissionUtil;

import tv.shou.android.R;

public class RecordActivity extends SingleFragmentActivity {

	private int recordType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Read before super.onCreate, so recordType is already set if the base class builds its
		// fragment there.
		recordType = getIntent().getIntExtra("record_type", 2);

		super.onCreate(savedInstanceState);

		getSupportActionBar().c(R.drawable.ic_close);

		// With media projection the NGLScreen callback is told to do nothing; capture starts from
		// onActivityResult instead.
		if (PermissionUtil.supportsMediaProjection()) {
			requestScreenCapture();
			initNglScreen(false);
		} else {
			initNglScreen(true);
		}
	}

	@SuppressLint("NewApi")
	private void requestScreenCapture() {

		// When the service already has a record type and is running, it is started again without a
		// new permission prompt.
		if (ScreenWorkerService.getRecordType(getBaseContext()) != -1 && ScreenWorkerService.isRunning(getBaseContext())) {
			ScreenWorkerService.start(getBaseContext());
		} else {
			MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getBaseContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// Request code 7777 is matched in onActivityResult.
			startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 7777);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		if (requestCode == 7777) {

			// Both a RESULT_OK answer and an accepted projection result are needed; a cancelled
			// prompt or a rejected result shows the no-permission screen.
			if (responseCode == Activity.RESULT_OK && ScreenWorkerService.setProjectionResult(getBaseContext(), intent)) {
				ScreenWorkerService.startCapture(getBaseContext());
			} else {
				showNoPermission();
			}
		}
	}

	/**
	 * handleResult decides whether the async initialization callback acts; an already initialized
	 * screen starts the service either way.
	 */
	private void initNglScreen(final boolean handleResult) {
		if (NGLScreen.isInitialized()) {
			ScreenWorkerService.start(getBaseContext());
		} else {
			NGLScreen.initialize(getBaseContext().getApplicationContext(), new NGLScreen.Callback() {
				@Override
				public void onSuccess() {
					if (handleResult) {
						ScreenWorkerService.start(getBaseContext());
					}
				}

				@Override
				public void onFailure() {
					if (handleResult) {
						showNoPermission();
					}
				}
			});
		}
	}

	private void showNoPermission() {
		// Skipped while finishing, when a fragment transaction would serve no purpose.
		if(!isFinishing()) {
			FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
			tx.b(R.id.root_container, NoPermissionFragment.newInstance(recordType));
			tx.a().c();
		}
	}

	@Override
	protected Fragment createFragment() {
		return chooseFragment();
	}

	/**
	 * Relaunches with the same record type, with no visible animation in either direction.
	 */
	public void restart() {
		Intent launch = new Intent(this, RecordActivity.class);
		launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launch.putExtra("record_type", recordType);
		startActivity(launch);
		overridePendingTransition(R.anim.invariability, R.anim.invariability);
	}

	public static void launch(Activity activity, int recordType) {
		Intent launch = new Intent(activity, RecordActivity.class);
		launch.putExtra("record_type", recordType);
		activity.startActivity(launch);
		activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.invariability);
	}

	public static void launchForCurrentState(Activity activity) {
		Intent launch = new Intent(activity, RecordActivity.class);

		int serviceRecordType = ScreenWorkerService.getRecordType(activity);

		// Service type 0 maps to record type 1, types 1 and 3 map to 0, and 2 stays 2. Any other
		// value, or a stopped service, adds no extra, so onCreate falls back to 2.
		if (serviceRecordType != -1 && ScreenWorkerService.isRunning(activity)) {

			// Map the service's record type to this activity's record type
			switch (serviceRecordType) {
				case 0:
					launch.putExtra("record_type", 1);
					break;
				case 1:
				case 3:
					launch.putExtra("record_type", 0);
					break;
				case 2:
					launch.putExtra("record_type", 2);
					break;
			}
		}

		activity.startActivity(launch);
		activity.overridePendingTransition(R.anim.slide_in_bottom_right, R.anim.invariability);
	}

	@Override
	public void finish() {

		super.finish();

		// Any service type from 0 to 3 exits toward the bottom right, matching
		// launchForCurrentState's entry; -1 or any other value exits straight down, matching
		// launch.
		switch (ScreenWorkerService.getRecordType(getApplicationContext())) {
			case 0:
			case 1:
			case 2:
			case 3:
				overridePendingTransition(R.anim.invariability, R.anim.slide_out_bottom_right);
				break;

			default:
				overridePendingTransition(R.anim.invariability, R.anim.slide_out_bottom);
				break;
		}
	}

	public Fragment chooseFragment() {

		updateTitle();

		// A running service with a record type always yields StreamingFragment; otherwise 0 gives
		// mirror, 1 gives record, and any other value, such as 2, gives broadcast.
		return ScreenWorkerService.getRecordType(getBaseContext()) != -1 && ScreenWorkerService.isRunning(getBaseContext()) ? StreamingFragment.newInstance(recordType) : recordType == 0 ? MirrorFragment.newInstance() : recordType == 1 ? RecordFragment.newInstance() : BroadcastFragment.newInstance();
	}

	private void updateTitle() {

		// The title follows the same mapping as chooseFragment, so any value other than 0 or 1
		// shows the broadcast title.
		switch (recordType) {
			case 0:
				getSupportActionBar().a(getResources().getString(R.string.activity_screen_fab_mirror));
				break;
			case 1:
				getSupportActionBar().a(getResources().getString(R.string.activity_screen_fab_record));
				break;
			default:
				getSupportActionBar().a(getResources().getString(R.string.activity_screen_fab_broadcast));
				break;
		}
	}
}
