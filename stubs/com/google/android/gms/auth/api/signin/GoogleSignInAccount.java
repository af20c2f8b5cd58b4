/*
 * Stand-in for Play services' GoogleSignInAccount (not served here): a signed-in Google account and
 * the ID token it was given.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
