package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import io.vec.ngl.NGLScreen;
import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.AuthToken;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.User;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.ui.record.RecordActivity;

/** The live chat through the Firebase database, and a live cast from its start to its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatAndCastTest extends ServerTestBase {

    private final List<Msg> lines = new ArrayList<>();

    @Before
    public void pointFirebaseAtServer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("firebase_database_url", "http://localhost:" + server.port() + "/firebase/").commit();
    }

    @Subscribe
    public void onMessage(MessageEvent event) {
        if (event.code == 1 && event.message != null) {
            lines.add(event.message);
        }
    }

    @Test
    public void aViewersChatLineShowsInTheCastersRoom() throws Exception {
        User caster = signUp("caster");
        new UserAPI().saveAccount(signUp("viewer"));
        Application app = RuntimeEnvironment.getApplication();
        BusHolder.getBus().register(this);
        RealtimeService service = Robolectric.buildService(RealtimeService.class).create().get();

        RealtimeService.startJoin(app, caster.id);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        RealtimeService.startSendMessage(app, caster.id, "hello there", null);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        for (int i = 0; i < 50 && lines.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        RealtimeService.startLeave(app, caster.id);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        BusHolder.getBus().unregister(this);

        assertEquals(1, lines.size());
        assertEquals("hello there", lines.get(0).text);
        assertEquals("viewer", lines.get(0).user_name);
        assertNotNull(lines.get(0).created_at);
    }

    @Test
    public void aBroadcastGoesLiveToItsAudienceAndEndsWithItsLength() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User friend = signUp("friend");
        User stranger = signUp("stranger");
        new UserAPI().saveAccount(signUp("streamer"));
        new AccountAPI().bindingPhone(new AuthToken("+15550100")).blockingFirst();
        new UserAPI().saveAccount(new AccountAPI().check().blockingFirst());
        app.getSharedPreferences("games", Context.MODE_PRIVATE).edit()
                .putString("preference_key_package_name", "com.example.game")
                .putString("preference_key_label", "Example Game").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        NGLScreen.prepare(app, new NGLScreen.Callback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onFailed() {
            }
        });

        RecordActivity screen = Robolectric.buildActivity(RecordActivity.class).setup().get();
        screen.findViewById(R.id.broadcast_type).performClick();
        ArrayList<String> audience = new ArrayList<>();
        audience.add(friend.id);
        shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("type", 2).putStringArrayListExtra("data", audience));
        ((EditText) screen.findViewById(R.id.title)).setText("speedrun");
        screen.findViewById(R.id.broadcast).performClick();
        // On a mobile network the app asks first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service starts with no overlay, so no bubble joins the chat here.
        ShadowSettings.setCanDrawOverlays(false);
        Intent live = null;
        for (int i = 0; i < 50 && live == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                live = next.hasExtra("url") ? next : live;
            }
        }
        Robolectric.buildService(ScreenWorkerService.class, live).create().startCommand(0, 1);
        awaitStatus(app, 2);

        User caster = new AccountAPI().check().blockingFirst();
        assertTrue(caster.is_live);
        assertEquals("speedrun", caster.cast.title);
        assertEquals("Example Game", caster.cast.app.label);
        assertEquals(caster.cast.id, new KeyValueStore().getString("CastId", null));
        new UserAPI().saveAccount(friend);
        assertEquals(1, new CastAPI().casts().blockingFirst().size());
        new UserAPI().saveAccount(stranger);
        assertEquals(0, new CastAPI().casts().blockingFirst().size());

        new UserAPI().saveAccount(caster);
        Thread.sleep(200);
        ScreenWorkerService.toggleRecording(app);
        awaitStatus(app, 0);
        User ended = new AccountAPI().check().blockingFirst();
        assertFalse(ended.is_live);
        assertFalse(ended.cast.live);
        assertTrue(ended.stream_milliseconds >= 200);
    }

    private static void awaitStatus(Application app, int status) throws InterruptedException {
        boolean seen = false;
        for (int i = 0; i < 50 && !seen; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                seen |= "tv.shou.android.worker.STATUS_CHANGED".equals(sent.getAction())
                        && sent.getIntExtra("status", -1) == status;
            }
        }
        assertTrue(seen);
    }
}
