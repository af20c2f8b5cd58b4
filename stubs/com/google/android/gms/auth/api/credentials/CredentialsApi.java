/*
 * Stand-in for Play services' CredentialsApi (not served here): the intent of the picker that
 * offers the phone's own number or e-mail address.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface CredentialsApi {

    PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request);
}
