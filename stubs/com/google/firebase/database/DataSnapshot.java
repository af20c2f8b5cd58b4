/*
 * Stand-in for the Firebase Realtime Database client's DataSnapshot (the new Firebase database is
 * not served here): a child's key and a copy of its value when the event happened.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The value as the class; an object's children set the public fields of the same names.
     *
     * @throws DatabaseException if the value can't be read as the class
     */
    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(Values.copy(value), valueType);
    }
}
