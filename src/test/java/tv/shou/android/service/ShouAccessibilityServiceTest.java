package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.db.KeyValueStore;

@RunWith(RobolectricTestRunner.class)
public class ShouAccessibilityServiceTest {

    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }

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
        service.onServiceConnected();
        KeyValueStore store = new KeyValueStore();
        assertTrue(store.getBoolean("key_accessibility_enable", false));

        // Not streaming: nothing is hidden.
        service.onAccessibilityEvent(windowOf("com.whatsapp"));
        assertEquals(0, screenActions(app).size());

        store.putInt("ScreenWorkerService:RecordingType", 2);
        store.putInt("key_streaming_privacy_mode", 0);
        service.onAccessibilityEvent(windowOf("com.example.game"));
        assertEquals(0, screenActions(app).size());
        service.onAccessibilityEvent(windowOf("com.whatsapp"));
        service.onAccessibilityEvent(windowOf("com.example.game"));
        List<String> actions = screenActions(app);
        assertEquals(2, actions.size());
        assertEquals("tv.shou.android.action.block_screen", actions.get(0));
        assertEquals("tv.shou.android.action.resume_screen", actions.get(1));
    }
}
