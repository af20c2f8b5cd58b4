/*
 * Stand-in for the Firebase Realtime Database client's OnDisconnect (the new Firebase database is
 * not served here): writes that the server makes when this client disconnects. This client
 * holds no connection to lose, only single requests, so they are only kept.
 */
package com.google.firebase.database;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** Removes the location when this client disconnects. */
    public void removeValue() {
        database.removeOnDisconnect(path);
    }
}
