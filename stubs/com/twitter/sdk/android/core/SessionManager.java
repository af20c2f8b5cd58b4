/*
 * Stand-in for Twitter Kit's SessionManager (not served here): holds the signed-in session, if any.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    /**
     * Signs the active session out; afterwards nobody is signed in.
     */
    public void clearActiveSession() {
        activeSession = null;
    }
}
