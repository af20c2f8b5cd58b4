/*
 * Stand-in for the Firebase Realtime Database client's ChildEventListener (the new Firebase
 * database is not served here): hears the children of a location or query come, change, move and
 * go.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    /**
     * @param previousChildName the key of the child before it in the query's order, or null
     */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
