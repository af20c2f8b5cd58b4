/*
 * Stand-in for Play services' GoogleSignInApi (not served here): the intent that starts Google
 * sign-in, and the result read back from the intent it returns.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
