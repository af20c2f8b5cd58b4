/*
 * Shows a full-screen camera preview and records it to camera.ts in the external storage root
 * while the activity is in the foreground. onResume sets up the shared NGLEngine with the preview
 * view, output file and a new media source, then prepares and starts it; onPause stops it.
 * Touching the screen pauses capture while the finger is down and starts it again on release.
 */
package tv.shou.android.ui.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import io.vec.ngl.NGLEngine;
import io.vec.ngl.NGLView;
import io.vec.ngl.media.MediaSource;

import tv.shou.android.R;

public class VideoCamera extends Activity {
    private NGLView previewView;
    private NGLEngine engine;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_camera);

        previewView = (NGLView)findViewById(R.id.camera_preview);
        setFullscreenFlags();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up again on every resume because onPause stops the engine. onPause and the touch
        // handler use this field, so they rely on onResume having run first.
        engine = NGLEngine.getInstance();
        engine.setPreviewView(previewView);
        engine.setOutput("" + Environment.getExternalStorageDirectory() + "/camera.ts", null);
        engine.setMediaSource(MediaSource.create());
        engine.prepare();
        engine.start();
    }

    @Override
    public void onPause()
    {
        engine.stop();
        super.onPause();
    }

    @TargetApi(19)
    public void setFullscreenFlags() {
        // Each flag is ORed into the current visibility, so flags already set are kept. A flag is
        // added only when its version check passes.
        int f = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            f = f | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            f = f | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            f = f | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                engine.pause();
                break;
            case MotionEvent.ACTION_UP:
                engine.start();
                break;
        }
        // Returns the default handling result, so pausing or restarting does not consume the
        // touch.
        return super.onTouchEvent(event);
    }
}
