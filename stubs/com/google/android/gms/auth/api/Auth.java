/*
 * Stand-in for Play services' Auth entry point (not served here): the Google sign-in API and its
 * options type, and the sign-in calls; the credentials API, whose hint picker, as on a phone
 * without Google's services, offers nothing and closes as cancelled.
 */
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new SignInHubActivity.HubSignInApi();

    public static final Api<Void> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");

    public static final CredentialsApi CredentialsApi = (client, request) -> PendingIntent.getActivity(
            client.getContext(), 0, new Intent(client.getContext(), SignInHubActivity.class), PendingIntent.FLAG_IMMUTABLE);

    private Auth() {
    }
}
