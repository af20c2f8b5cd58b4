/*
 * Stand-in for the Firebase Realtime Database client's FirebaseDatabase (the new Firebase database
 * is not served here): one database whose tree is kept in memory in this process. Every write goes
 * to the tree at once and is then told to the child listeners registered at the locations it
 * touches, on the main thread, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The database: its tree, the listeners registered on it and the writes kept for a disconnect.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** The root of the tree: maps for objects, Boolean, Long, Double and String for leaves. */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    /** Paths that the server would remove when this client disconnects; it never does here. */
    private final List<List<String>> removeOnDisconnect = new ArrayList<>();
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

    /** The value at the path (a copy), or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    /**
     * Replaces the value at the path (null removes it, and parents left empty go too), then tells
     * the listeners.
     */
    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (path.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) value);
                }
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (int i = 0; i < path.size() - 1; i++) {
                    parents.add(node);
                    Object child = node.get(path.get(i));
                    if (!(child instanceof Map)) {
                        if (value == null) {
                            node = null;
                            break;
                        }
                        child = new LinkedHashMap<String, Object>();
                        node.put(path.get(i), child);
                    }
                    node = (Map<String, Object>) child;
                }
                if (node != null) {
                    if (value == null) {
                        node.remove(path.get(path.size() - 1));
                        // Firebase keeps no empty objects.
                        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                            parents.get(i).remove(path.get(i));
                            node = parents.get(i);
                        }
                    } else {
                        node.put(path.get(path.size() - 1), value);
                    }
                }
            }
            for (Query.Registration registration : registrations) {
                registration.update(events);
            }
        }
        post(events);
    }

    synchronized void register(Query.Registration registration) {
        List<Runnable> events = new ArrayList<>();
        registrations.add(registration);
        registration.update(events);
        post(events);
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
