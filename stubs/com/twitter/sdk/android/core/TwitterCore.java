/*
 * Stand-in for Twitter Kit's TwitterCore (not served here), a sign-in service: keeps the Twitter
 * sessions. Nobody can sign in here, so no session is ever active.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
