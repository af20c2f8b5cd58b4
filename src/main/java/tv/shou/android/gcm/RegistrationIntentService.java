/*
 * Fetches a GCM registration token for this app instance and sends it to the server as the
 * account's gcm_registration_id. onHandleIntent runs on the IntentService worker thread, where the
 * blocking token request is made, and hands the token to registerToken. registerToken issues an
 * account update and only logs failures. MyInstanceIDListenerService starts this service on token
 * refresh.
 */
package tv.shou.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import io.reactivex.functions.Consumer;

import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.model.Account;
import tv.shou.android.api.model.User;
import tv.shou.android.util.Logger;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super( TAG );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // Any failure while getting the token or starting registration is logged and dropped here.
        try {
            InstanceID instanceID = InstanceID.getInstance( this );
            String token = instanceID.getToken( "YOUR_GCM_SENDER_ID", "GCM", null );
            Log.i( TAG, "GCM Registration Token received" );
            registerToken( token );
        } catch( Exception e ) {
            Log.d( TAG, "Failed to complete token refresh", e );
        }
    }

    private void registerToken( String gcmRegistrationId ) {
        // Only gcm_registration_id is set on the Account sent in the update.
        Account account = new Account();
        account.gcm_registration_id = gcmRegistrationId;
        // The success handler ignores the returned User, and errors go to Logger. The Consumers
        // are raw types, so values arrive as Object and are cast.
        new AccountAPI().update( account )
            .subscribe(
                new Consumer() {
                    @Override
                    public void accept( Object value ) throws Exception {
                        handleUser((User) value);
                    }

                    public void handleUser(User user) {}
                },
                new Consumer() {
                    @Override
                    public void accept( Object throwable ) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    public void handleError(Throwable throwable) {
                        Logger.errorWithThrowable( TAG, throwable );
                    }
                }
            );
    }

}
