/*
 * Starts RegistrationIntentService whenever the instance ID token is refreshed, so the new token
 * is fetched and sent to the server.
 */
package tv.shou.android.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh() {
        startService( new Intent( this, RegistrationIntentService.class ) );
    }
}
