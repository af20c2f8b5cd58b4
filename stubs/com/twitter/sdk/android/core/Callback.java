/*
 * Stand-in for Twitter Kit's Callback (not served here): told once whether a Twitter call
 * succeeded or failed.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
