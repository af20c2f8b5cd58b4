/*
 * Keeps live chat subscriptions to Firebase Realtime Database rooms and relays what arrives onto
 * the app's event bus. Join, leave and send requests arrive as intents, which onStartCommand turns
 * into messages that run in order on a background HandlerThread through dispatchMessage. Each
 * joined room has a RoomState in rooms, reference-counted by userCount, holding its database
 * references and listeners. roomMessages keeps a bounded cache of recent messages so a later
 * joiner gets history at once. onStartCommand, dispatchMessage and the listener callbacks all lock
 * the service, so the two maps stay consistent across threads, and leaving the last room stops the
 * service.
 */
package tv.shou.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.Notification;
import tv.shou.android.api.model.User;
import tv.shou.android.events.BusHolder;
import tv.shou.android.events.MessageEvent;
import tv.shou.android.events.NotificationEvent;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.Logger;
import tv.shou.android.util.TimeUtils;
import tv.shou.android.util.WeakHandler;

public class RealtimeService extends Service {

    /**
     * Bound to the HandlerThread started in onCreate; every join, leave and send runs on that
     * thread in arrival order.
     */
    private volatile EventHandler handler;

    private UserAPI userApi;

    /**
     * Fetched once in onCreate; joinRoom and sendChatMessage read its id, and sendChatMessage also
     * needs its avatar to be non-null.
     */
    private User currentUser;

    private IBinder binder = new RealtimeBinder();

    /**
     * Maps a room id to its live state; the key is present from the end of joinRoom until the last
     * leave.
     */
    ArrayMap<String, RoomState> rooms = new ArrayMap<String, RoomState>();

    /**
     * Maps a room id to its recent messages, oldest first; a list is created on the first received
     * message and removed with the room.
     */
    ArrayMap<String, List<Msg>> roomMessages = new ArrayMap<String, List<Msg>>();

    /**
     * Wall-clock millis taken when the notifications listener was attached; a notification is only
     * forwarded when its created_at is later than this.
     */
    long joinTime;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Background-priority thread, so database setup and API calls stay off the main thread.
        HandlerThread thread = new HandlerThread(
                "RealtimeService", Process.THREAD_PRIORITY_BACKGROUND
        );
        thread.start();
        userApi = new UserAPI();
        currentUser = userApi.getAccount();
        handler = new EventHandler(this, thread.getLooper());
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String room = intent.getStringExtra("room");
            if (TextUtils.equals("tv.shou.android.realtime.join", action)) {
                // Room already joined: the cached list is posted at once as a type 1 MessageEvent,
                // and it is null if nothing has arrived yet; the joiner is then counted rather
                // than subscribed again.
                if (rooms.containsKey(room)) {
                    List<Msg> cached = roomMessages.get(room);
                    BusHolder.getBus().post(new MessageEvent(1, room, cached));

                    RoomState roomState = rooms.get(room);
                    // A key mapped to null is treated as not joined, and a fresh join is queued.
                    if (roomState == null) {
                        handler.sendMessage(
                                handler.obtainMessage(0,
                                        new Pair<String, String>(
                                                room,
                                                intent.getStringExtra("start")
                                        )));
                    } else {
                        roomState.userCount += 1;
                    }
                } else {
                    // Not joined yet, so the join is queued; a second join for the same room can
                    // arrive before this one runs, and joinRoom counts it instead.
                    handler.sendMessage(
                            handler.obtainMessage(0,
                                    new Pair<String, String>(
                                            room,
                                            intent.getStringExtra("start")
                                    )));
                }
            } else if (TextUtils.equals("tv.shou.android.realtime.leave", action)) {
                // Leave and send carry only their payload; whether the room is joined is decided
                // when the handler runs them.
                handler.sendMessage(handler.obtainMessage(1, room));
            } else if (TextUtils.equals("tv.shou.android.realtime.msg.send", action)) {
                String msg = intent.getStringExtra("msg");
                String role = intent.getStringExtra("role");
                handler.sendMessage(handler.obtainMessage(2,
                        new OutgoingMessage(room, msg, role)));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        // Quits the looper first, so queued joins, leaves and sends are dropped rather than run
        // during teardown.
        handler.getLooper().quit();
        // Detaches every room's listeners so no callback posts events after destruction.
        for (int i = 0; i < rooms.size(); i++) {
            RoomState roomState = rooms.valueAt(i);
            if (roomState != null) {
                roomState.messagesRef.removeEventListener(roomState.messagesListener);
                if (roomState.notificationsRef != null) {
                    roomState.notificationsRef
                            .removeEventListener(roomState.notificationsListener);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Codes 0 (join with a room/start pair), 1 (leave with a room id) and 2 (send with an
     * OutgoingMessage) must match what onStartCommand posts.
     */
    private synchronized void dispatchMessage(Message msg) {
        switch (msg.what) {

            case 0:
                Pair<String, String> room = (Pair<String, String>) msg.obj;
                joinRoom(room.first, room.second);
                break;

            case 1:
                leaveRoom((String) msg.obj);
                break;

            case 2:
                sendChatMessage((OutgoingMessage) msg.obj);
                break;
        }
    }

    /**
     * Subscribes to rooms/<roomId>: its msgs child feeds chat, its presence child gets an entry
     * for this client, and its notifications child is watched in one case only. start picks the
     * history window: null, which is what startJoin sends, loads the last 10 messages by
     * created_at; otherwise messages from the parsed start onward are loaded, capped at the last
     * 100.
     */
    private void joinRoom(final String roomId, String start) {
        // A join sent before an earlier join of the room had finished only counts.
        RoomState joined = rooms.get(roomId);
        if (joined != null) {
            joined.userCount += 1;
            return;
        }

        DatabaseReference broadcastRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("rooms/" + roomId);

        DatabaseReference chatRef = broadcastRef.child("msgs");
        DatabaseReference presenceRef = broadcastRef.child("presence");

        ChildEventListener messagesListener;

        if (start == null) {
            messagesListener = chatRef.orderByChild("created_at").limitToLast(10)
                    .addChildEventListener(new NoOpChildListener() {
                        @Override
                        public void onChildAdded(final DataSnapshot postSnapshot, String s) {
                            Msg post = parseMessage(postSnapshot);
                            // Messages that fail to parse or have empty text are neither posted
                            // nor cached.
                            if (post != null && !TextUtils.isEmpty(post.text)) {
                                BusHolder.getBus().post(new MessageEvent(
                                        1, roomId, post));
                                // Locks the service so the cache stays consistent with the joins
                                // and leaves handled on the handler thread.
                                synchronized (RealtimeService.this) {
                                    List<Msg> cached = roomMessages.get(roomId);
                                    if (cached == null) {
                                        // If the room has been left, no cache is recreated, so
                                        // callbacks arriving after leaveRoom cannot bring its
                                        // history back.
                                        if (!rooms.containsKey(roomId)) {
                                            return;
                                        }
                                        cached = new ArrayList<Msg>();
                                        roomMessages.put(roomId, cached);
                                    }

                                    cached.add(post);

                                    // Bounds memory: when the list reaches 201 entries, the oldest
                                    // 101 are removed, leaving the newest 100; it then grows back
                                    // to 201 before the next trim.
                                    if (cached.size() > 200) {
                                        int end = cached.size();
                                        int start = end - 100;
                                        cached.subList(0, start).clear();
                                    }
                                }
                            }
                        }
                    });
        } else {
            messagesListener = chatRef.startAt(TimeUtils.parseMillis(start))
                    .orderByChild("created_at").limitToLast(100)
                    .addChildEventListener(new NoOpChildListener() {
                        @Override
                        public void onChildAdded(final DataSnapshot data, String s) {
                            Msg post = parseMessage(data);
                            // Same filtering and caching as the last-10 listener above.
                            if (post != null && !TextUtils.isEmpty(post.text)) {
                                BusHolder.getBus().post(new MessageEvent(
                                        1, roomId, post));
                                synchronized (RealtimeService.this) {
                                    List<Msg> cached = roomMessages.get(roomId);
                                    if (cached == null) {
                                        if (!rooms.containsKey(roomId)) {
                                            return;
                                        }
                                        cached = new ArrayList<Msg>();
                                        roomMessages.put(roomId, cached);
                                    }

                                    cached.add(post);

                                    // Same trim: 201 entries become the newest 100.
                                    if (cached.size() > 200) {
                                        int end = cached.size();
                                        int start = end - 100;
                                        cached.subList(0, start).clear();
                                    }
                                }
                            }
                        }
                    });
        }

        ChildEventListener notificationsListener = null;
        DatabaseReference notificationsRef = null;

        // Notifications are watched only when ScreenWorkerService reports recording type 2 and the
        // room id equals the current user's id.
        if (ScreenWorkerService.getRecordingType(this) == 2
                && TextUtils.equals(roomId, currentUser.id)) {
            notificationsRef = broadcastRef.child("notifications");
            notificationsListener = notificationsRef
                    .orderByChild("created_at").limitToLast(1)
                    .addChildEventListener(new NoOpChildListener() {

                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            synchronized (RealtimeService.this) {
                                // The first notification callback after a join posts a single type
                                // 0 MessageEvent; joinAnnounced resets when the room is fully
                                // left.
                                if (!rooms.get(roomId).joinAnnounced) {
                                    BusHolder.getBus().post(new MessageEvent(
                                            0, roomId));
                                    rooms.get(roomId).joinAnnounced = true;
                                }
                                // limitToLast(1) delivers the newest existing notification first,
                                // and the joinTime comparison forwards only notifications created
                                // after this join.
                                Notification notification = parseNotification(dataSnapshot);
                                if (notification != null && joinTime < notification.created_at) {
                                    BusHolder.getBus().post(new NotificationEvent(roomId, notification));
                                }
                            }
                        }
                    });
            joinTime = System.currentTimeMillis();
        }

        // push() makes a unique child under presence for this client; it is set to true, and the
        // server is told to remove it if the connection drops.
        DatabaseReference us = presenceRef.push();

        if (us != null) {
            us.setValue(true);
            us.onDisconnect().removeValue();
        }

        // Registered last, with userCount 1. joinRoom runs under the service lock, so listener
        // callbacks that take the lock see this entry once they proceed.
        rooms.put(roomId, new RoomState(
                chatRef, notificationsRef, us, messagesListener, notificationsListener));
    }

    /**
     * Reference-counted: each leave decrements userCount, and only the leave that finds it at 1
     * detaches the listeners, deletes the presence entry and drops the room and its cache. An
     * unknown room id changes nothing here.
     */
    private void leaveRoom(String roomId) {
        if (rooms.containsKey(roomId)) {
            RoomState roomState = rooms.get(roomId);

            if (roomState != null) {
                if (roomState.userCount == 1) {
                    roomState.messagesRef.removeEventListener(roomState.messagesListener);
                    if (roomState.notificationsRef != null) {
                        roomState.notificationsRef
                                .removeEventListener(roomState.notificationsListener);
                    }
                    roomState.presenceRef.onDisconnect();
                    roomState.presenceRef.removeValue();
                    roomState.presenceRef = null;
                    roomState.joinAnnounced = false;
                    rooms.remove(roomId);
                    roomMessages.remove(roomId);
                } else {
                    roomState.userCount--;
                }
            }
        }

        // Checked on every leave, even for an unknown room, so a leave with no rooms joined stops
        // the service.
        if (rooms.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Fills a Msg with the current user's id, web URL, name and medium avatar URL, plus the fixed
     * platform "Android" and type "msg", and sends it through UserAPI instead of writing to the
     * database here. Success is ignored and failures go to ErrorHandler.
     */
    private void sendChatMessage(final OutgoingMessage outgoingMessage) {
        Msg chatMessage = new Msg();
        chatMessage.text = outgoingMessage.text;
        chatMessage.user_id = currentUser.id;
        chatMessage.user_web_url = currentUser.web_url;
        chatMessage.user_name = currentUser.username;
        chatMessage.user_avatar_url = currentUser.avatar.medium_url;
        chatMessage.platform = "Android";
        chatMessage.type = "msg";
        chatMessage.role = outgoingMessage.role;

        userApi.chat(outgoingMessage.room, chatMessage)
                .subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ErrorHandler.handle(throwable);
            }
        });
    }

    /**
     * Maps a snapshot to Msg and uses the snapshot key as its id; a snapshot that does not convert
     * is logged and yields null.
     */
    private Msg parseMessage(DataSnapshot
                                 dataSnapshot) {
        Msg m = null;

        try {
            m = dataSnapshot.getValue(Msg.class);
            if (m != null) m.id = dataSnapshot.getKey();
        } catch (DatabaseException e) {
            Logger.errorWithThrowable("Msg", e);
        }

        return m;
    }

    /**
     * Conversion failures are swallowed and return null, which the caller skips.
     */
    private Notification parseNotification(DataSnapshot dataSnapshot) {
        Notification n = null;

        try {
            n = dataSnapshot.getValue(Notification.class);
        } catch (DatabaseException e) {
        }

        return n;
    }

    /**
     * Sends no start extra, so the room loads only its last 10 messages.
     */
    public static void startJoin(Context context, String roomId) {
        Intent intent = new Intent(context, RealtimeService.class);
        intent.putExtra("room", roomId);
        intent.setAction("tv.shou.android.realtime.join");
        context.startService(intent);
    }

    public static void startSendMessage(
            Context context, String roomId, String msg, String role) {

        Intent intent = new Intent(context, RealtimeService.class);
        intent.setAction("tv.shou.android.realtime.msg.send");
        intent.putExtra("room", roomId);
        intent.putExtra("msg", msg);
        intent.putExtra("role", role);
        context.startService(intent);
    }

    public static void startLeave(Context context, String roomId) {
        Intent intent = new Intent(context, RealtimeService.class);
        intent.putExtra("room", roomId);
        intent.setAction("tv.shou.android.realtime.leave");
        context.startService(intent);
    }

    /**
     * Forwards to dispatchMessage only while get() still returns the weakly held service.
     */
    private final class EventHandler extends WeakHandler<RealtimeService> {
        EventHandler(RealtimeService context, Looper looper) {
            super(context, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            RealtimeService service = get();

            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }

    private class RealtimeBinder extends Binder {

    }

    /**
     * Base listener with empty callbacks, so the room listeners override only onChildAdded; errors
     * reported to onCancelled are ignored.
     */
    class NoOpChildListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) { }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) { }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) { }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

        @Override
        public void onCancelled(DatabaseError databaseError) { }
    }

    private class OutgoingMessage {
        public String text;
        public String room;
        public String role;

        OutgoingMessage(String room, String text, String role) {
            this.room = room;
            this.text = text;
            this.role = role;
        }
    }

    /**
     * userCount starts at 1 for the join that creates the state, and presenceRef is nulled when
     * the room is fully left.
     */
    class RoomState {
        int userCount = 1;

        boolean joinAnnounced;

        DatabaseReference messagesRef;
        DatabaseReference notificationsRef;
        DatabaseReference presenceRef;

        ChildEventListener messagesListener;
        ChildEventListener notificationsListener;

        RoomState(
                DatabaseReference messagesRef,
                DatabaseReference notificationsRef,
                DatabaseReference presenceRef,
                ChildEventListener messagesListener,
                ChildEventListener notificationsListener) {

            this.messagesRef = messagesRef;
            this.notificationsRef = notificationsRef;
            this.presenceRef = presenceRef;
            this.messagesListener = messagesListener;
            this.notificationsListener = notificationsListener;
        }
    }
}
