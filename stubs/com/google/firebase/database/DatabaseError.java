/*
 * Stand-in for the Firebase Realtime Database client's DatabaseError (the new Firebase database is
 * not served here): why a listener was cancelled. The stand-in never cancels one.
 */
package com.google.firebase.database;

public class DatabaseError {
}
