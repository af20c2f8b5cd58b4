/*
 * Runs the live chat and a whole broadcast through the app's own services and screens.
 * RealtimeService is built in each test and fed the intents its static start helpers queue, by
 * calling onStartCommand with each one. Chat lines come back over the event bus to onMessage,
 * which collects them in lines. Broadcast tests open RecordActivity through recordScreen, start
 * ScreenWorkerService from the intent carrying a url extra, and wait on its status broadcasts with
 * awaitStatus. Tests that open the bubble set chat, which makes endBroadcast stop the broadcast
 * and leave any rooms still joined.
 */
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
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import tv.shou.android.widget.bubble.BubbleView;

/** The live chat through the Firebase database, and a live cast from its start to its end. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatAndCastTest extends ServerTestBase {

    /**
     * Chat lines delivered on the bus. onMessage fills it and the test thread polls and asserts on
     * it.
     */
    private final List<Msg> lines = new ArrayList<>();

    /**
     * The chat service that openBubblePanel builds. It stays null in tests that never open the
     * bubble, and endBroadcast uses that to skip them.
     */
    private RealtimeService chat;

    @Before
    public void pointFirebaseAtServer() {
        // JUnit runs a superclass's @Before methods first, so server has already started when this
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("server", 0).edit()
                .putString("firebase_database_url", "http://localhost:" + server.port() + "/firebase/").commit();
    }

    @Subscribe
    public void onMessage(MessageEvent event) {
        // Only events with code 1 and a message count as chat lines; other events on the bus are
        // ignored.
        if (event.code == 1 && event.message != null) {
            lines.add(event.message);
        }
    }

    @Test
    public void aViewersChatLineShowsInTheCastersRoom() throws Exception {
        User caster = signUp("caster");
        new UserAPI().saveAccount(signUp("viewer"));
        Application app = RuntimeEnvironment.getApplication();
        // The test registers itself on the bus so onMessage receives lines, and it unregisters
        // before asserting.
        BusHolder.getBus().register(this);
        RealtimeService service = Robolectric.buildService(RealtimeService.class).create().get();

        RealtimeService.startJoin(app, caster.id);
        // startJoin only starts an intent. The shadow hands it back, and onStartCommand runs it
        // with start ids 1, 2 and 3 in turn.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        RealtimeService.startSendMessage(app, caster.id, "hello there", null);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The line is sent as viewer, the acting user, and comes back through the room's listener.
        // The loop waits up to about five seconds.
        for (int i = 0; i < 50 && lines.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        RealtimeService.startLeave(app, caster.id);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        BusHolder.getBus().unregister(this);

        assertEquals(1, lines.size());
        assertEquals("hello there", lines.get(0).text);
        // The sender's name and a creation time must be on the line as it is received.
        assertEquals("viewer", lines.get(0).user_name);
        assertNotNull(lines.get(0).created_at);
    }

    @Test
    public void joinsSentTogetherShareOneListenerThatAsManyLeavesRemove() throws Exception {
        User caster = signUp("caster");
        new UserAPI().saveAccount(signUp("viewer"));
        Application app = RuntimeEnvironment.getApplication();
        BusHolder.getBus().register(this);
        RealtimeService service = Robolectric.buildService(RealtimeService.class).create().get();
        for (int i = 0; i < 3; i++) {
            RealtimeService.startJoin(app, caster.id);
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, i);
        }
        Msg line = new Msg();
        line.text = "once";
        // Posting through UserAPI.chat bypasses the service, so only the room's listener can
        // deliver the line. With one shared listener the three joins give one line, not three.
        new UserAPI().chat(caster.id, line).blockingFirst();
        for (int i = 0; i < 50 && lines.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The room is kept once, with a user count of 3.
        assertEquals(3, service.rooms.get(caster.id).userCount);
        for (int i = 0; i < 3; i++) {
            RealtimeService.startLeave(app, caster.id);
            service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3 + i);
        }
        // Each leave lowers the count until the room is removed. Removal is polled because it may
        // finish later.
        for (int i = 0; i < 50 && !service.rooms.isEmpty(); i++) {
            Thread.sleep(100);
        }
        line.text = "after the leaves";
        new UserAPI().chat(caster.id, line).blockingFirst();
        // A second line after the leaves must not arrive: after 800 ms and an idle, only the first
        // line may be present.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        BusHolder.getBus().unregister(this);

        assertEquals(1, lines.size());
        assertEquals("once", lines.get(0).text);
    }

    @Test
    public void aBroadcastGoesLiveToItsAudienceAndEndsWithItsLength() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User friend = signUp("friend");
        User stranger = signUp("stranger");
        RecordActivity screen = recordScreen(app);
        // Clicking broadcast_type opens a picker activity. Its result is fed back with type 2 and
        // the friend's id as the chosen audience.
        screen.findViewById(R.id.broadcast_type).performClick();
        ArrayList<String> audience = new ArrayList<>();
        audience.add(friend.id);
        shadowOf(screen).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("type", 2).putStringArrayListExtra("data", audience));
        // The service starts with no overlay, so no bubble joins the chat here.
        goLive(app, screen, false);

        // The cast must be live with the title typed in goLive and the label from the games
        // preferences. Its id must be stored under CastId.
        User caster = new AccountAPI().check().blockingFirst();
        assertTrue(caster.is_live);
        assertEquals("speedrun", caster.cast.title);
        assertEquals("Example Game", caster.cast.app.label);
        assertEquals(caster.cast.id, new KeyValueStore().getString("CastId", null));
        // The friend sees the one cast in the listing. The stranger, who is not in the chosen
        // audience, sees none.
        new UserAPI().saveAccount(friend);
        assertEquals(1, new CastAPI().casts().blockingFirst().size());
        new UserAPI().saveAccount(stranger);
        assertEquals(0, new CastAPI().casts().blockingFirst().size());

        new UserAPI().saveAccount(caster);
        // Sleeping 200 ms before stopping makes the cast last at least that long, which the
        // stream_milliseconds check relies on.
        Thread.sleep(200);
        ScreenWorkerService.toggleRecording(app);
        // The stop goes through toggleRecording and is confirmed by a status broadcast of 0.
        awaitStatus(app, 0);
        User ended = new AccountAPI().check().blockingFirst();
        assertFalse(ended.is_live);
        assertFalse(ended.cast.live);
        assertTrue(ended.stream_milliseconds >= 200);
    }

    @Test
    public void aViewersLineShowsOnceInTheCastersBubble() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User viewer = signUp("viewer");
        View panel = openBubblePanel(app);
        // recordScreen, called through openBubblePanel, saves the streamer as the acting user, so
        // getAccount returns the caster here.
        User caster = new UserAPI().getAccount();
        Msg line = new Msg();
        line.text = "hello there";
        // The line is posted as viewer. The caster is then restored as the acting user, which
        // endBroadcast relies on for the room id.
        new UserAPI().saveAccount(viewer);
        new UserAPI().chat(caster.id, line).blockingFirst();
        new UserAPI().saveAccount(caster);

        RecyclerView list = panel.findViewById(R.id.recyclerView);
        // With the choreographer paused, the looper is advanced 100 ms each round until the first
        // row appears.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // An extra 600 ms and another idle give a duplicate time to show up; the count must still
        // be 1.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void shareInTheBubblesMenuSendsTheCastsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        View panel = openBubblePanel(app);
        // Empties the queue of started activities, so the next one read is the share intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        ((Toolbar) panel.findViewById(R.id.header)).getMenu().performIdentifierAction(R.id.menu_share, 0);

        // The expected text is built from the app's own strings: the game label and the cast link
        // for the stored cast id.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.activity_screen_streaming_share_game, "Example Game",
                        app.getString(R.string.cast_link, new KeyValueStore().getString("CastId", null))),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Goes live from the record button with the default settings and taps the bubble open. */
    private View openBubblePanel(Application app) throws Exception {
        // The bubble's clock asks for a frame on every frame, so frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // Goes live with overlays allowed, so the worker adds the bubble window.
        goLive(app, recordScreen(app), true);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View bubble = null;
        // Keeps the last BubbleView among the views added through the window manager.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            bubble = view instanceof BubbleView ? view : bubble;
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make one tap on the bubble.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the main looper by one second so the tap is handled and the panel opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The joins of the bubble, the pop messages and the panel reach the chat's service in turn.
        chat = Robolectric.buildService(RealtimeService.class).create().get();
        // Runs the queued RealtimeService intents in the order they were started.
        deliverToChat(app);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // The panel is the window view that contains the chat list.
            if (view.findViewById(R.id.recyclerView) != null) {
                return view;
            }
        }
        throw new AssertionError("no panel");
    }

    private void deliverToChat(Application app) {
        // Drains every started service intent. Only RealtimeService intents are run, all with
        // start id 1; the rest are dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (RealtimeService.class.getName().equals(next.getComponent().getClassName())) {
                chat.onStartCommand(next, 0, 1);
            }
        }
    }

    /** Ends a bubble's broadcast; the bubble leaves no room when it goes, so the test leaves what is left. */
    @After
    public void endBroadcast() throws InterruptedException {
        // Tests that did not open the bubble have already ended their broadcast, or never started
        // one.
        if (chat == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        ScreenWorkerService.toggleRecording(app);
        awaitStatus(app, 0);
        // The room id is the caster's account id, as the joins used it. Leaves are sent until the
        // service holds no rooms or about five seconds pass.
        String room = new UserAPI().getAccount().id;
        for (int i = 0; i < 50 && !chat.rooms.isEmpty(); i++) {
            RealtimeService.startLeave(app, room);
            deliverToChat(app);
            Thread.sleep(100);
        }
    }

    /** The record screen of a caster with a bound phone, a picked game and the permissions. */
    private static RecordActivity recordScreen(Application app) {
        new UserAPI().saveAccount(signUp("streamer"));
        // A phone is bound and the account is read back, so the saved user includes the binding.
        new AccountAPI().bindingPhone(new AuthToken("+15550100")).blockingFirst();
        new UserAPI().saveAccount(new AccountAPI().check().blockingFirst());
        // The game stored here is the one whose label later appears on the live cast.
        app.getSharedPreferences("games", Context.MODE_PRIVATE).edit()
                .putString("preference_key_package_name", "com.example.game")
                .putString("preference_key_label", "Example Game").commit();
        // The permissions and the overlay right are granted before the screen is built.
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
        return Robolectric.buildActivity(RecordActivity.class).setup().get();
    }

    /** Taps broadcast and starts the worker service as the system would; returns once it is live. */
    private static void goLive(Application app, RecordActivity screen, boolean overlays) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.title)).setText("speedrun");
        screen.findViewById(R.id.broadcast).performClick();
        // On a mobile network the app asks first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The overlay right is set only after the dialog, so the worker starts with overlays
        // exactly as the caller asks.
        ShadowSettings.setCanDrawOverlays(overlays);
        Intent live = null;
        // Among the started services, an intent with a url extra is the worker start, and the last
        // such intent wins. The looper is advanced 100 ms each round.
        for (int i = 0; i < 50 && live == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                live = next.hasExtra("url") ? next : live;
            }
        }
        // The worker is built from that intent and started. goLive returns only after a status
        // broadcast of 2.
        Robolectric.buildService(ScreenWorkerService.class, live).create().startCommand(0, 1);
        awaitStatus(app, 2);
    }

    private static void awaitStatus(Application app, int status) throws InterruptedException {
        boolean seen = false;
        // Scans every broadcast sent so far, not only new ones, for the worker's status action
        // with the wanted status. A matching status sent earlier in the test also counts.
        for (int i = 0; i < 50 && !seen; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                seen |= "tv.shou.android.worker.STATUS_CHANGED".equals(sent.getAction())
                        && sent.getIntExtra("status", -1) == status;
            }
        }
        // Fails the test if the status is not seen within about five seconds.
        assertTrue(seen);
    }
}
