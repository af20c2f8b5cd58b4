/*
 * Hosts a single fragment in root_container on a full-screen window with a transparent status bar.
 * A share intent (ACTION_SEND) goes down the edit path: a user without a token is sent to the
 * landing screen. Otherwise, on Marshmallow and later, both storage permissions must be granted
 * before the shared stream Uri is turned into a file path and an edit fragment is added. Any other
 * launch opens the video gallery. The permission result either continues to the edit fragment or
 * closes the activity.
 */
package tv.shou.android.ui.editer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import es.dmoral.toasty.Toasty;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.util.DocumentPathUtils;
import tv.shou.android.util.SystemUtils;

public class EditerActivity extends ToolbarActivity {
  /**
   * Matched in onRequestPermissionsResult to tell this request apart from others passed to the
   * superclass.
   */
  private static final int REQUEST_PERMISSION = 1;
  @BindView(R.id.root_container) View mRootView;

  @Override protected void onCreate(final Bundle savedInstanceState) {
    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect; the
    // layout flags let content extend under the now transparent status bar.
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    window.getDecorView()
        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    window.setStatusBarColor(Color.TRANSPARENT);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_fragment);
    ButterKnife.bind(this);
    // Content is meant to run under the status bar, so the root must not add insets as padding;
    // black fills the area behind the video.
    mRootView.setFitsSystemWindows(false);
    mRootView.setBackgroundColor(Color.BLACK);
    // On recreation the fragment manager restores the previous fragment itself.
    if (savedInstanceState != null) {
      return;
    }
    if (TextUtils.equals(getIntent().getAction(), Intent.ACTION_SEND)) {
      // finish() after starting the landing screen keeps this activity out of the back stack.
      if (!new UserAPI().hasToken()) {
        LandingActivity.launch(this, false);
        finish();
      } else if (SystemUtils.isAtLeastMarshmallow()) {
        // Both permissions must already be granted; if either is missing, both are requested
        // together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
          showEditFragment();
        } else {
          requestPermissions(new String[] {
              Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
          }, REQUEST_PERMISSION);
        }
      } else {
        showEditFragment();
      }
    } else {
      // Reached by launch(), whose intent carries no action, and by any non-share intent.
      getSupportFragmentManager().beginTransaction().add(R.id.root_container,
          VideoGalleryFragment.newInstance()).commit();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_PERMISSION) {
      // An empty grantResults array means the request was interrupted, so it counts as not
      // granted.
      boolean granted = grantResults.length > 0;
      // A single denied entry rejects the whole request, so the edit fragment needs both
      // permissions.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
      if (granted) {
        showEditFragment();
      } else {
        // Without storage access the shared video cannot be read, so the activity closes.
        finish();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void showEditFragment() {
    // A null path, when the Uri cannot be resolved, shows an error toast and leaves the container
    // empty; the activity stays open.
    String path = DocumentPathUtils.getPath(this,
        (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
    if (path == null) {
      Toasty.error(this, getString(R.string.error_data)).show();
    } else {
      getSupportFragmentManager().beginTransaction()
          .add(R.id.root_container, VideoEditFragment.newInstance(new Video(path)))
          .commit();
    }
  }

  /**
   * Starts the activity without an action, which selects the gallery branch in onCreate.
   */
  public static void launch(Context context) {
    context.startActivity(new Intent(context, EditerActivity.class));
  }
}
