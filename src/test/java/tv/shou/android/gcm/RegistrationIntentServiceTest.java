/*
 * Starts push registration through ShouApplication and checks that the push token ends up on the
 * account. The started intent is taken from the shadow, and the service is built with it.
 * onHandleIntent then runs on the test thread. The account is read from the server's account
 * endpoint with the user's auth token and polled until gcm_registration_id appears.
 */
package tv.shou.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest extends ServerTestBase {

    @Test
    public void registrationUploadsThePushTokenToTheAccount() throws Exception {
        User user = signUp("pusher");
        new UserAPI().saveAccount(user);
        Application app = RuntimeEnvironment.getApplication();

        ShouApplication.startRegistrationService(app);
        Intent started = shadowOf(app).getNextStartedService();
        // startRegistrationService only starts a service, so the intent must name
        // RegistrationIntentService before it is run.
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);

        // The upload runs on the io scheduler: wait for the account to carry the token.
        Request request = new Request.Builder().url("http://localhost:" + server.port() + "/account")
                .header("X-Auth-Token", user.authentication_token).build();
        JsonObject account = null;
        // Polls up to 50 times at 100 ms. If the field never appears, account is left without it,
        // and get returns null, so the assertion fails instead of throwing.
        for (int i = 0; i < 50 && (account == null || !account.has("gcm_registration_id")); i++) {
            Thread.sleep(100);
            String body = new OkHttpClient().newCall(request).execute().body().string();
            account = new JsonParser().parse(body).getAsJsonObject();
        }
        assertNotNull(account.get("gcm_registration_id"));
    }
}
