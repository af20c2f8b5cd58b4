/*
 * Stand-in for Play services' ConnectionResult (not served here): the outcome of reaching Play
 * services, of which the app reads only SUCCESS.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
