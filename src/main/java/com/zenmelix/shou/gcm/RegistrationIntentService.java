/*
 * Fetches a GCM registration token on the IntentService worker thread and sends it to the server
 * as the account's gcm_registration_id. onHandleIntent obtains the token and hands it to
 * updateGcmRegistrationId. That method builds an Account carrying only that field and subscribes
 * to AccountAPI.update. Success triggers an empty handler, and failures are logged.
 */
package com.zenmelix.shou.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;

import e.a.d.AndroidSchedulers;
import e.c.Action1;
import e.g.Schedulers;

import io.vec.util.Logger;

/**
 * Device registration in Google Cloud Messaging.
 *
 * This service is started with {@link android.content.Intent}
 * from {@link MyInstanceIDListenerService#onTokenRefresh()}.
 *
 * GCM registration token which is retrieved from Google is passed down to our server
 * as part of an account update.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception from InstanceID or from setting up the update is logged at debug level and
        // swallowed, so a failed refresh just ends the service without retrying.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            Log.i(TAG, "GCM Registration Token received");
            updateGcmRegistrationId(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void updateGcmRegistrationId(String registrationId) {
        // Only gcm_registration_id is set on the Account sent with the update.
        final Account account = new Account();
        account.gcm_registration_id = registrationId;
        AccountAPI accountAPI = new AccountAPI(this);

        // The update result arrives asynchronously after onHandleIntent has returned. The success
        // callback does nothing, and the error callback logs the Throwable under TAG.
        accountAPI.update(account)
                .b(Schedulers.a())
                .a(AndroidSchedulers.a())
                .a(new Action1<User>() {
                    @Override public void call(User user) {
                        onAccountUpdated(user);
                    }

                    public void onAccountUpdated(User user) {
                    }
                }, new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                        onAccountUpdateFailed(throwable);
                    }

                    public void onAccountUpdateFailed(Throwable throwable) {
                        Logger.error(TAG, throwable);
                    }
                });
    }
}
