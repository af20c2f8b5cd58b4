/*
 * Stand-in for the Firebase Realtime Database client's ServerValue (the new Firebase database is
 * not served here). TIMESTAMP is the placeholder that the database replaces with its own time.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
