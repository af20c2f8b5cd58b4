/*
 * Starts the camera activity and inspects the NGLEngine singleton through private fields read by
 * reflection. The checks are that the preview view and an output path ending in "/camera.ts" were
 * handed over, and that recording is started. Recording must pause while a touch is held, start
 * again on release, and turn idle once the activity pauses.
 */
package tv.shou.android.ui.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import io.vec.ngl.NGLEngine;
import tv.shou.android.R;

@RunWith(RobolectricTestRunner.class)
public class VideoCameraTest {

    /**
     * Reads a private field of NGLEngine.getInstance() by name; if the field is renamed,
     * getDeclaredField throws NoSuchFieldException.
     */
    private static Object engineField(String name) throws Exception {
        Field field = NGLEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(NGLEngine.getInstance());
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // An event at (10, 10) with equal down and event times and no meta state; only the action
        // matters to the test.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    @Test
    public void theCameraRecordsWhileShownAndPausesWhilePressed() throws Exception {
        ActivityController<VideoCamera> controller = Robolectric.buildActivity(VideoCamera.class).setup();
        VideoCamera camera = controller.get();
        assertSame(camera.findViewById(R.id.camera_preview), engineField("previewView"));
        assertTrue(((String) engineField("outputPath")).endsWith("/camera.ts"));
        assertEquals(NGLEngine.STATE_STARTED, engineField("state"));

        camera.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(NGLEngine.STATE_PAUSED, engineField("state"));
        camera.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(NGLEngine.STATE_STARTED, engineField("state"));

        // pause() drives the activity to onPause, which must leave the engine idle.
        controller.pause();
        assertEquals(NGLEngine.STATE_IDLE, engineField("state"));
    }
}
