/*
 * Stand-in for the Firebase Realtime Database client's FirebaseDatabase (the new Firebase database
 * is not served here): one database whose tree is kept on the stand-in server, at the address of
 * the setting "firebase_database_url" in the preferences "server" (default
 * R.string.firebase_database_url, this machine), in the database's REST form (GET, PUT and DELETE of <address><path>.json). Writes go to the server
 * in the order made; while any listener is registered, a thread reads the listeners' locations
 * again every POLL_MILLIS and tells them the changes on the main thread, as the real client does.
 * The thread ends when the last listener is removed and the writes are done.
 */
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;

/**
 * The database: the listeners registered on it, the writes not yet sent and those kept for a
 * disconnect.
 */
public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static final long POLL_MILLIS = 250;
    private static final int TIMEOUT_MILLIS = 5000;
    private static FirebaseDatabase instance;

    private final List<Query.Registration> registrations = new ArrayList<>();
    private final List<Map.Entry<List<String>, Object>> writes = new ArrayList<>();
    /** Paths that the server would remove when this client disconnects; it never does here. */
    private final List<List<String>> removeOnDisconnect = new ArrayList<>();
    private Thread poller;
    private Handler mainHandler;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** The value at the path on the server, in tree form, or null. */
    Object read(List<String> path) throws IOException {
        return Values.fromJson(request("GET", path, null));
    }

    /** Sends the value (tree form; null removes it) to the path, after the writes before it. */
    synchronized void write(List<String> path, Object value) {
        writes.add(new AbstractMap.SimpleEntry<List<String>, Object>(path, value));
        wake();
    }

    /** The listener hears the query's children first, then its changes. */
    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        wake();
    }

    /** Removes the listener from every registration at the path. */
    synchronized void unregister(List<String> path, ChildEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Query.Registration registration = registrations.get(i);
            if (registration.isAt(path) && registration.listener == listener) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    synchronized void removeOnDisconnect(List<String> path) {
        removeOnDisconnect.add(new ArrayList<>(path));
    }

    /** Starts the thread if it is not running, or has it go on at once. */
    private void wake() {
        if (poller == null) {
            poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, TAG);
            poller.setDaemon(true);
            poller.start();
        }
        notifyAll();
    }

    private void poll() {
        while (true) {
            List<Map.Entry<List<String>, Object>> sending;
            List<Query.Registration> reading;
            synchronized (this) {
                if (registrations.isEmpty() && writes.isEmpty()) {
                    poller = null;
                    return;
                }
                sending = new ArrayList<>(writes);
                writes.clear();
                reading = new ArrayList<>(registrations);
            }
            for (Map.Entry<List<String>, Object> write : sending) {
                try {
                    request(write.getValue() == null ? "DELETE" : "PUT", write.getKey(),
                            Values.toJson(write.getValue()));
                } catch (IOException e) {
                    Log.w(TAG, "Write to /" + write.getKey() + " failed", e);
                }
            }
            List<Runnable> events = new ArrayList<>();
            for (Query.Registration registration : reading) {
                try {
                    registration.update(events);
                } catch (IOException e) {
                    Log.w(TAG, "Read failed", e);
                }
            }
            post(events);
            synchronized (this) {
                if (writes.isEmpty() && !registrations.isEmpty()) {
                    try {
                        wait(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        poller = null;
                        return;
                    }
                }
            }
        }
    }

    private static String request(String method, List<String> path, String body) throws IOException {
        Context context = ShouApplication.appContext;
        StringBuilder url = new StringBuilder(context.getSharedPreferences("server", Context.MODE_PRIVATE)
                .getString("firebase_database_url", context.getString(R.string.firebase_database_url)));
        if (url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        for (int i = 0; i < path.size(); i++) {
            url.append(i > 0 ? "/" : "").append(URLEncoder.encode(path.get(i), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + ".json").openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod(method);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() >= 300) {
                throw new IOException(method + " " + url + " answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(final List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    event.run();
                }
            }
        });
    }
}
