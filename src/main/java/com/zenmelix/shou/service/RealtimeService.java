/*
 * Keeps live chat-room connections to a Firebase database and relays what arrives to the app
 * through the event bus. onStartCommand turns each intent into a handler message, and
 * dispatchMessage then runs joins, leaves, sends and authentication one at a time on a background
 * HandlerThread, holding the service lock. A join attaches listeners for recent messages, presence
 * entries and live status. It also pushes a presence node that the server removes on disconnect. A
 * ref-counted RoomSession keeps those listeners so leaveRoom and onDestroy can detach them, and
 * sendChat works only after authenticate has succeeded.
 */
package com.zenmelix.shou.service;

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
import android.text.TextUtils;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseException;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.LiveStatusEvent;
import com.zenmelix.shou.event.MessageChangedEvent;
import com.zenmelix.shou.event.PresenceEvent;
import com.zenmelix.shou.msg.Msg;

import io.vec.util.DebugLog;
import io.vec.util.ErrorLogger;
import io.vec.util.StringUtil;
import io.vec.util.WeakRefHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RealtimeService extends Service {

  /**
   * Forwards each message to dispatchMessage on the background looper, and drops it when getRef
   * returns null.
   */
  private final class RealtimeHandler extends WeakRefHandler<RealtimeService> {
    public RealtimeHandler(RealtimeService ref, Looper looper) { super(ref, looper); }

    @Override
    public void handleMessage(Message msg) {
      RealtimeService ref = getRef();
      if (ref != null) ref.dispatchMessage(msg);
    }
  }

  /**
   * Volatile so the looper and handler assigned in onCreate are visible to whichever thread later
   * reads them.
   */
  private volatile Looper looper;
  private volatile RealtimeHandler handler;
  private boolean authenticated;
  private Map<String,Object> authData;
  /**
   * A room id is a key here exactly while the room is joined; onStartCommand, dispatchMessage and
   * the message listener all touch this map under the service's monitor.
   */
  private ArrayMap<String, RoomSession> roomSessions = new ArrayMap<>();
  private ArrayMap<String, List<Msg>> roomMessages = new ArrayMap<>();
  private IBinder binder = new RealtimeBinder();

  @Override public void onCreate() {
    super.onCreate();

    HandlerThread thr = new HandlerThread("RealtimeService", Process.THREAD_PRIORITY_BACKGROUND);
    thr.start();
    looper = thr.getLooper();;
    handler = new RealtimeHandler(this, looper);
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Synchronized so this containsKey check and the refCount bump cannot interleave with joinRoom
   * or leaveRoom changing the maps on the handler thread.
   */
  @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      String room = intent.getStringExtra("room");
      if (TextUtils.equals(Action.JOIN, action)) {
        // Already joined: the cached messages are posted at once, and the list can still be null
        // if nothing has arrived yet. The extra caller is counted here instead of queuing a join.
        if (roomSessions.containsKey(room)) {
          List<Msg> list = roomMessages.get(room);
          BusProvider.getInstance()
                  .post(new MessageChangedEvent(1, room, list));
          roomSessions.get(room).refCount++;
        } else {
          handler.sendMessage(handler.obtainMessage(MSG_JOIN, room));
        }
      } else if (TextUtils.equals(Action.LEAVE, action)) {
        handler.sendMessage(handler.obtainMessage(MSG_LEAVE, room));
      } else if (TextUtils.equals(Action.SEND, action)) {
        String msg = intent.getStringExtra("msg");
        handler.sendMessage(handler.obtainMessage(MSG_SEND, new ChatRequest(room, msg)));
      } else if (TextUtils.equals(Action.AUTH, action)) {
        String token = intent.getStringExtra("");
        handler.sendMessage(handler.obtainMessage(MSG_AUTH, new AuthRequest(room, token)));
      }
    }
    // START_NOT_STICKY keeps the system from restarting the service after it is killed, so no room
    // is rejoined automatically.
    return START_NOT_STICKY;
  }

  /**
   * Quitting the looper first keeps queued messages from running, then every remaining session is
   * detached. The live-status node is reached by going up two levels from the pushed presence
   * entry (entry, presence, room) and back down to live/status.
   */
  @Override public synchronized void onDestroy() {
    looper.quit();
    for (int i = 0; i < roomSessions.size(); i++) {
      RoomSession session = roomSessions.valueAt(i);
      session.roomRef.removeEventListener(session.childListener);
      session.presenceRef.getParent().removeEventListener(session.presenceListener);
      session.presenceRef.getParent().getParent().child("live/status").removeEventListener(session.liveListener);
    }
    super.onDestroy();
  }

  /**
   * Runs on the handler thread under the service lock, so listener callbacks and onStartCommand
   * wait until each step finishes; unknown codes are ignored.
   */
  private synchronized void dispatchMessage(Message msg) {
    switch (msg.what) {
      case MSG_JOIN: joinRoom((String) msg.obj); break;
      case MSG_LEAVE: leaveRoom((String) msg.obj); break;
      case MSG_SEND: {
        ChatRequest cr = (ChatRequest) msg.obj;
        sendChat(cr);
        break;
      }
      case MSG_AUTH: {
        AuthRequest ar = (AuthRequest) msg.obj;
        authenticate(ar.roomId, ar.token);
        break;
      }
    }
  }

  private void joinRoom(final String roomId) {
    // A join sent before an earlier join of the room had finished only counts.
    RoomSession joined = roomSessions.get(roomId);
    if (joined != null) {
      joined.refCount++;
      return;
    }

    Firebase roomRef = new Firebase("https://realtime-db.example").child("rooms/" + roomId);
    Firebase presencesRef = roomRef.child("presence");
    Firebase presenceRef;
    Firebase messagesRef = roomRef.child("");
    Query lastMsgQuery = messagesRef.limitToLast(10);

    ChildEventListener childListener = lastMsgQuery.addChildEventListener(new ChildEventListener() {
      @Override public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        Msg msg = parseMessage(dataSnapshot);
        if (msg != null && !StringUtil.isEmpty(msg.text)) {
          MessageChangedEvent evt = new MessageChangedEvent(1, roomId, msg);
          BusProvider.getInstance().post(evt);
          // The listener runs outside the handler thread, so the cache is changed under the same
          // lock that joinRoom and leaveRoom hold. A message arriving while joinRoom is still
          // running waits here until its session is stored.
          synchronized (RealtimeService.this) {
            List<Msg> list = roomMessages.get(roomId);
            if (list == null) {
              if (!roomSessions.containsKey(roomId)) return;
              list = new ArrayList<>();
              roomMessages.put(roomId, list);
            }
            list.add(msg);
            // Trims in batches: once the list passes 200 entries, the oldest are removed to leave
            // 100. Example: at 201 entries toIdx is 101, and clearing subList(0, 101) removes
            // those 101 from the backing list.
            if (list.size() > 200) {
  	          int toIdx = list.size() - 100;
              List<Msg> old = list.subList(0, toIdx);
              old.clear();
            }
          }
        }
      }

      @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) { }
      @Override public void onChildRemoved(DataSnapshot dataSnapshot) { }
      @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) { }
      @Override public void onCancelled(FirebaseError firebaseError) { }
    });

    ValueEventListener presenceListener = presencesRef.addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        // Each presence change posts a refresh event with code 0, then the number of presence
        // children, with one pushed entry per joined client.
        BusProvider.getInstance().post(new MessageChangedEvent(0, roomId));
        BusProvider.getInstance().post(new PresenceEvent(roomId, dataSnapshot.getChildrenCount()));
      }

      @Override public void onCancelled(FirebaseError firebaseError) { }
    });

    ValueEventListener liveListener = roomRef.child("live/status").addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        Boolean live = (Boolean) dataSnapshot.getValue();
        if (live != null) {
          BusProvider.getInstance().post(new LiveStatusEvent(roomId, live));
        }
      }

      @Override public void onCancelled(FirebaseError firebaseError) { }
    });

    // push creates a new uniquely keyed child under presence. It is set to true and scheduled for
    // server-side removal on disconnect, so other clients' counts drop even if leaveRoom never
    // runs.
    presenceRef = presencesRef.push();
    if (presenceRef != null) {
      presenceRef.setValue(Boolean.TRUE);
      presenceRef.onDisconnect().removeValue();
      // messagesRef is stored as the session's roomRef, so sendChat pushes into it and leaveRoom
      // detaches from it; refCount starts at 1 for this join.
      roomSessions.put(roomId, new RoomSession(messagesRef, presenceRef, childListener, presenceListener, liveListener));
    }
  }

  /**
   * The last reference detaches all three listeners, deletes this client's presence entry and
   * drops the session and its cached messages; an earlier leave only decrements the count.
   */
  private void leaveRoom(String roomId) {
    if (roomSessions.containsKey(roomId)) {
      RoomSession session = roomSessions.get(roomId);
      if (session.refCount == 1) {
        session.roomRef.removeEventListener(session.childListener);
        session.presenceRef.getParent().removeEventListener(session.presenceListener);
        session.presenceRef.getParent().getParent().child("live/status").removeEventListener(session.liveListener);
        session.presenceRef.onDisconnect();
        session.presenceRef.removeValue();
        session.presenceRef = null;
        roomSessions.remove(roomId);
        roomMessages.remove(roomId);
      } else {
        session.refCount--;
      }
    }

    // The service stops itself once no room is joined, even after a leave for a room that was
    // never joined.
    if (roomSessions.isEmpty()) stopSelf();
  }

  /**
   * Sender fields come from the auth payload stored by authenticate. The pushed message returns to
   * this client through the room's child listener like any other.
   */
  private void sendChat(ChatRequest req) {
    if (authenticated && authData != null) {
      RoomSession rs = roomSessions.get(req.roomId);
      Msg msg = new Msg();
      msg.text = req.text;
      msg.user_id = (String) authData.get("uid");
      msg.user_web_url = (String) authData.get("web_url");
      msg.user_name = (String) authData.get("username");
      msg.user_avatar_url = (String) authData.get("avatar_url");
      msg.platform = "Android";
      msg.type = "msg";
      // A room that is not joined, or was left, has no session to send through.
      if (rs != null) rs.roomRef.push().setValue(msg);
    }
  }

  /**
   * Authentication needs a room reference, so the room is joined first when it is not. The result
   * sets the single service-wide flag and payload that every later sendChat checks, whatever room
   * it targets.
   */
  private void authenticate(String roomId, String token) {
    if (roomSessions.get(roomId) == null) joinRoom(roomId);
    roomSessions.get(roomId).roomRef.authWithCustomToken(token, new Firebase.AuthResultHandler() {
      @Override
      public void onAuthenticated(AuthData authData) {
        authenticated = true;
        RealtimeService.this.authData = authData.getAuth();
        DebugLog.log("RealtimeService", "Authentication ok");
      }

      @Override
      public void onAuthenticationError(FirebaseError firebaseError) {
        DebugLog.log("RealtimeService", "AuthenticationError");
        authenticated = false;
        authData = null;
      }
    });
  }

  /**
   * Maps the snapshot onto Msg and sets its id to the snapshot key; a FirebaseException is logged
   * and yields null, which the listener skips.
   */
  private Msg parseMessage(DataSnapshot dataSnapshot) {
    Msg msg = null;
    try {
      msg = dataSnapshot.getValue(Msg.class);
      if (msg != null) msg.id = dataSnapshot.getKey();
    } catch (FirebaseException e) {
      ErrorLogger.log("Msg", e);
      msg = null;
    }
    return msg;
  }

  /**
   * Callers reach the service through these four helpers. The action picks the branch in
   * onStartCommand, and the room id always travels in the "room" extra.
   */
  public static void startJoin(Context ctx, String roomId) {
    Intent intent = new Intent(ctx, RealtimeService.class);
    intent.putExtra("room", roomId);
    intent.setAction(Action.JOIN);
    ctx.startService(intent);
  }

  public static void startSend(Context ctx, String roomId, String text) {
    Intent intent = new Intent(ctx, RealtimeService.class);
    intent.setAction(Action.SEND);
    intent.putExtra("room", roomId);
    intent.putExtra("msg", text);
    ctx.startService(intent);
  }

  public static void startLeave(Context ctx, String roomId) {
    Intent intent = new Intent(ctx, RealtimeService.class);
    intent.putExtra("room", roomId);
    intent.setAction(Action.LEAVE);
    ctx.startService(intent);
  }

  public static void startAuth(Context ctx, String roomId, String token) {
    Intent intent = new Intent(ctx, RealtimeService.class);
    intent.putExtra("room", roomId);
    intent.putExtra("", token);
    intent.setAction(Action.AUTH);
    ctx.startService(intent);
  }

  public class RealtimeBinder extends Binder {

  }

  /**
   * One per joined room: counts the callers that joined it and holds the references and listeners
   * needed to undo the join.
   */
  class RoomSession {
    public int refCount = 1;
    public Firebase roomRef;
    public Firebase presenceRef;
    public ChildEventListener childListener;
    public ValueEventListener presenceListener;
    public ValueEventListener liveListener;

    public RoomSession(Firebase roomRef, Firebase presenceRef, ChildEventListener childListener, ValueEventListener presenceListener, ValueEventListener liveListener) {
      this.roomRef = roomRef;
      this.presenceRef = presenceRef;
      this.childListener = childListener;
      this.presenceListener = presenceListener;
      this.liveListener = liveListener;
    }
  }

  class ChatRequest {
    public String roomId;
    public String text;

    public ChatRequest(String roomId, String text) {
      this.roomId = roomId;
      this.text = text;
    }
  }

  class AuthRequest {
    public String roomId;
    public String token;

    public AuthRequest(String roomId, String token) {
      this.roomId = roomId;
      this.token = token;
    }
  }

  private final static class Action {
    private static final String JOIN = "com.zenmelix.shou.realtime.join";
    private static final String LEAVE = "com.zenmelix.shou.realtime.leave";
    private static final String SEND = "com.zenmelix.shou.realtime.msg.send";
    private static final String AUTH = "com.zenmelix.shou.realtime.auth";
  }

  private static final int  MSG_JOIN  = 0;
  private static final int MSG_LEAVE = 1;
  private static final int MSG_SEND = 2;
  private static final int  MSG_AUTH  = 3;
}
