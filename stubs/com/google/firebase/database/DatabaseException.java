/*
 * Stand-in for the Firebase Realtime Database client's DatabaseException (the new Firebase
 * database is not served here): a value that can't be read as, or written from, the given type.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
