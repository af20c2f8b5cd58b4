/*
 * Follows the path from the accessibility service to the server. A broadcast is started through
 * ScreenWorkerService, then a window change naming an installed game reaches
 * ShouAccessibilityService, and the live cast on the server must end up with that game's package.
 * Setup installs the game in the shadow package manager, writes the privacy mode key, prepares
 * NGLScreen and starts the worker with an ingest address from ServerAPI. Both waits poll up to 50
 * times at 100 ms while idling the main looper.
 */
package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.vec.ngl.NGLScreen;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.ServerAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.User;
import tv.shou.android.db.KeyValueStore;

/** The app in front, seen by the accessibility service, is posted to the live cast. */
@RunWith(RobolectricTestRunner.class)
public class AppInFrontTest extends ServerTestBase {

    @Test
    public void theAppInFrontReachesTheLiveCast() throws Exception {
        // As on a phone's Dalvik or ART, msgpack builds its templates by reflection.
        System.setProperty("msgpack.dynamic-codegen.enabled", "false");
        User me = signUp("gamer");
        new UserAPI().saveAccount(me);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Example Game";
        // Installs com.example.game with a label, so the package named in the event belongs to an
        // installed app.
        shadowOf(app.getPackageManager()).installPackage(game);
        new KeyValueStore().putInt("key_streaming_privacy_mode", 0);
        // NGLScreen.prepare runs before the worker starts. Both callbacks are empty, so nothing
        // here waits for readiness.
        NGLScreen.prepare(app, new NGLScreen.Callback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onFailed() {
            }
        });
        String address = new ServerAPI().getServerAddress("auto").blockingFirst().address;
        // A token parameter is appended to the ingest address, as goLive in ServerTestBase does
        // with an empty token.
        ScreenWorkerService.startLive(app, "gamer", address + "&token=t");
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ScreenWorkerService.class, start).create().startCommand(0, 1);
        // Waits for the recording type to read 2 before the event is sent. The loop does not fail
        // on timeout, so a slow start only shows at the final assertion.
        for (int i = 0; i < 50 && ScreenWorkerService.getRecordingType(app) != 2; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        // The service is connected by hand and then given one window-state event for the game.
        ShouAccessibilityService accessibility = Robolectric.buildService(ShouAccessibilityService.class).create().get();
        accessibility.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.game");
        accessibility.onAccessibilityEvent(event);
        String shown = null;
        // Polls the account for its cast, then the cast for its app. shown stays null until both
        // exist, so the loop keeps going while the post is in flight.
        for (int i = 0; i < 50 && shown == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            User live = new AccountAPI().check().blockingFirst();
            if (live.cast != null) {
                Cast cast = new CastAPI().show(live.cast.id).blockingFirst();
                shown = cast.app == null ? null : cast.app.package_name;
            }
        }
        assertEquals("com.example.game", shown);
    }
}
