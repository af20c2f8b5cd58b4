/*
 * Runs a live broadcast end to end under Robolectric against the test server from ServerTestBase.
 * It saves a signed-up account, fetches a server address and prepares the native screen, then
 * starts the service from the intent that startLive queued. It then polls the recorded broadcasts
 * until a status-changed broadcast carries status 2, and checks that the stored recording type is
 * also 2.
 */
package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.vec.ngl.NGLScreen;
import tv.shou.android.api.ServerAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;

@RunWith(RobolectricTestRunner.class)
public class ScreenWorkerServiceTest extends ServerTestBase {

    @Test
    public void aLiveBroadcastStartsToTheServersAddress() throws Exception {
        new UserAPI().saveAccount(signUp("streamer"));
        Application app = RuntimeEnvironment.getApplication();
        // blockingFirst reads the address once, synchronously, so the live URL below is complete
        // before the service starts.
        String address = new ServerAPI().getServerAddress("auto").blockingFirst().address;
        NGLScreen.prepare(app, new NGLScreen.Callback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onFailed() {
            }
        });

        // Under Robolectric, startLive only records a service intent. The next two lines take that
        // intent and run create and startCommand on the service by hand.
        ScreenWorkerService.startLive(app, "streamer", address + "&token=t");
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ScreenWorkerService.class, intent).create().startCommand(0, 1);

        boolean started = false;
        // Polls up to 50 times at 100 ms, about five seconds, and idles the main looper each time
        // so work the service posted there can run. Every pass rescans the whole broadcast list,
        // and the loop stops as soon as started is set.
        for (int i = 0; i < 50 && !started; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                started |= "tv.shou.android.worker.STATUS_CHANGED".equals(sent.getAction())
                        && sent.getIntExtra("status", -1) == 2;
            }
        }
        assertTrue(started);
        assertEquals(2, ScreenWorkerService.getRecordingType(app));
    }
}
