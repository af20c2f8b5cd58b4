/*
 * Covers two behaviours of the accessibility service. The first test feeds window-change events
 * directly to a connected service and counts the broadcasts whose action ends in "_screen", after
 * writing a recording type of 2 and privacy mode 0 into KeyValueStore. The second test opens the
 * app-list activity and leaves and re-enters it before its off-main-thread listing may run. It
 * then lets the listing finish and expects the list to be filled.
 */
package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import tv.shou.android.db.KeyValueStore;
import tv.shou.android.ui.record.AccessibilityAppsActivity;

@RunWith(RobolectricTestRunner.class)
public class ShouAccessibilityServiceTest {

    /**
     * Builds a window-state-changed event that carries only a package name, which is enough to
     * stand for the user switching to that app.
     */
    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

    /**
     * Returns, in send order, the actions of every recorded broadcast whose action ends in
     * "_screen"; intents with no action are skipped. The shadow keeps every broadcast sent so far,
     * so each call sees the cumulative list, and the counts in the test grow rather than reset.
     */
    private static List<String> screenActions(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction() != null && sent.getAction().endsWith("_screen")) {
                actions.add(sent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void aBlacklistedAppIsHiddenWhileStreamingInThatMode() {
        Application app = RuntimeEnvironment.getApplication();
        ShouAccessibilityService service = Robolectric.buildService(ShouAccessibilityService.class).create().get();
        // Building the service does not bind it, so onServiceConnected is called by hand. The
        // assertion below shows that this call stored the enable flag as true.
        service.onServiceConnected();
        KeyValueStore store = new KeyValueStore();
        assertTrue(store.getBoolean("key_accessibility_enable", false));

        // Not streaming: nothing is hidden.
        service.onAccessibilityEvent(windowOf("com.whatsapp"));
        assertEquals(0, screenActions(app).size());

        // Recording type 2 is the value ScreenWorkerServiceTest expects once a live broadcast has
        // started.
        store.putInt("ScreenWorkerService:RecordingType", 2);
        store.putInt("key_streaming_privacy_mode", 0);
        // With the stream flagged, a package that is not blacklisted still sends nothing.
        // Switching to the blacklisted package and back then yields exactly one block followed by
        // one resume.
        service.onAccessibilityEvent(windowOf("com.example.game"));
        assertEquals(0, screenActions(app).size());
        service.onAccessibilityEvent(windowOf("com.whatsapp"));
        service.onAccessibilityEvent(windowOf("com.example.game"));
        List<String> actions = screenActions(app);
        assertEquals(2, actions.size());
        assertEquals("tv.shou.android.action.block_screen", actions.get(0));
        assertEquals("tv.shou.android.action.resume_screen", actions.get(1));
    }

    @Test
    public void theAppListLeftWhileListingShowsItsAppsOnReturn() {
        Robolectric.buildService(ShouAccessibilityService.class).create().get().onServiceConnected();
        // The apps are listed off the main thread, here only when the test lets it run.
        TestScheduler lister = new TestScheduler();
        // Every computation scheduler the code asks for is replaced by this one TestScheduler, so
        // queued listing work stays pending until triggerActions is called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> lister);
        try {
            ActivityController<AccessibilityAppsActivity> screen =
                    Robolectric.buildActivity(AccessibilityAppsActivity.class).setup();
            // Pause and resume happen while the listing is still pending, so the screen is left
            // and re-entered mid-load. The assertion passes only if the result still reaches the
            // list after that return.
            screen.pause();
            screen.resume();
            // triggerActions runs the pending listing work, and idling the main looper then
            // delivers its result to the screen.
            lister.triggerActions();
            ShadowLooper.idleMainLooper();
            ListView list = screen.get().findViewById(android.R.id.list);
            assertTrue("the installed apps are listed", list.getAdapter() != null && list.getAdapter().getCount() > 0);
        } finally {
            // Resetting in finally restores the default schedulers even when an assertion fails,
            // so later tests in the same process do not inherit the TestScheduler.
            RxJavaPlugins.reset();
        }
    }
}
