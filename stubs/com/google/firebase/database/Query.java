/*
 * Stand-in for the Firebase Realtime Database client's Query (the new Firebase database is not
 * served here): the children of a location, ordered by key or by one of their children, from a
 * start value on, and only the last few.
 */
package com.google.firebase.database;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An unchanging description of the children to listen to; each call makes a narrower query.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final Double startAt;
    private final Integer limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Double startAt,
            Integer limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path, startAt, limitToLast);
    }

    /** Only children whose order value is at least the given number. */
    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, startAt, limit);
    }

    /**
     * Registers the listener: it hears every child now in the query as added, then each later
     * change, on the main thread, until it is removed.
     *
     * @return the listener, for removeEventListener
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    /** Stops the listener hearing this location, whatever query it was added with. */
    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }

    /** The keys and values of the children in the query, in its order. */
    private LinkedHashMap<String, Object> children() throws IOException {
        Object value = database.read(path);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
                if (startAt == null || Values.compare(orderValue(child.getValue()), startAt) >= 0) {
                    entries.add(child);
                }
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int order = Values.compare(orderValue(a.getValue()), orderValue(b.getValue()));
                return order != 0 ? order : Values.compareKeys(a.getKey(), b.getKey());
            }
        });
        if (limitToLast != null && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }

    /** The value that orders a child: its orderByChild child, or none (then keys decide). */
    private Object orderValue(Object child) {
        if (orderByChild == null || !(child instanceof Map)) {
            return null;
        }
        Object value = child;
        for (String key : Values.split(orderByChild)) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value instanceof Map ? null : value;
    }

    /**
     * One listener on this query, with the children it has been told of.
     */
    final class Registration {
        final ChildEventListener listener;
        volatile boolean active = true;
        private LinkedHashMap<String, Object> known = new LinkedHashMap<>();

        Registration(ChildEventListener listener) {
            this.listener = listener;
        }

        boolean isAt(List<String> location) {
            return path.equals(location);
        }

        /**
         * Compares the query's children with those last told, and adds the events for the
         * differences: removed, then added, changed and moved in the query's order.
         */
        void update(List<Runnable> events) throws IOException {
            LinkedHashMap<String, Object> now = children();
            for (Map.Entry<String, Object> old : known.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(old.getKey(), old.getValue());
                    events.add(new Event() {
                        void fire() {
                            listener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            List<String> keptBefore = new ArrayList<>();
            for (String key : known.keySet()) {
                if (now.containsKey(key)) {
                    keptBefore.add(key);
                }
            }
            List<String> keptNow = new ArrayList<>();
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final String previousKey = previous;
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!known.containsKey(entry.getKey())) {
                    events.add(new Event() {
                        void fire() {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else {
                    keptNow.add(entry.getKey());
                    int index = keptNow.size() - 1;
                    boolean moved = !keptBefore.get(index).equals(entry.getKey());
                    if (!entry.getValue().equals(known.get(entry.getKey()))) {
                        events.add(new Event() {
                            void fire() {
                                listener.onChildChanged(snapshot, previousKey);
                            }
                        });
                    }
                    if (moved) {
                        events.add(new Event() {
                            void fire() {
                                listener.onChildMoved(snapshot, previousKey);
                            }
                        });
                    }
                }
                previous = entry.getKey();
            }
            known = now;
        }

        /** An event that is dropped if the listener was removed before it could be told. */
        abstract class Event implements Runnable {
            abstract void fire();

            @Override
            public void run() {
                if (active) {
                    fire();
                }
            }
        }
    }
}
