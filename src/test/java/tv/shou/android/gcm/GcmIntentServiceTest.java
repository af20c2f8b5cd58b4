/*
 * Hands GcmIntentService a text-message payload as it would arrive from a push and checks both
 * results. There must be one notification titled with the sender's name and showing the text, and
 * one row in the notifications provider. The sender's avatar points at the test server, so the
 * avatar fetch comes before the notification. The test therefore polls for the notification while
 * idling the main looper.
 */
package tv.shou.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.provider.NotificationProvider;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest extends ServerTestBase {

    @Test
    public void aPushedTextIsStoredAndNotified() throws Exception {
        User me = signUp("reader");
        new UserAPI().saveAccount(me);
        Bundle data = new Bundle();
        data.putString("id", "m1");
        data.putString("type", "text");
        data.putString("created_at", DateTime.now().toString());
        data.putString("text", "hello there");
        data.putString("conversation_id", "c1");
        // The sender and recipient are nested JSON strings inside the bundle. The recipient id is
        // the signed-in user's.
        data.putString("user", "{\"id\":\"99\",\"username\":\"pal\",\"avatar_url\":\"http://localhost:"
                + server.port() + "/images/none.png\"}");
        data.putString("recipient", "{\"id\":\"" + me.id + "\",\"username\":\"reader\"}");

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // onMessageReceived is called directly with the bundle, without any push transport.
        service.onMessageReceived("sender", data);

        // The avatar is fetched first; it is not served, so the notification comes with the
        // launcher icon.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Polls up to 100 rounds of 50 ms, about five seconds, idling the main looper each round
        // so posted work runs.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            shown = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals("pal", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("hello there", shadowOf(shown.get(0)).getContentText().toString());

        Cursor stored = RuntimeEnvironment.getApplication().getContentResolver()
                .query(NotificationProvider.notificationsUri, null, null, null, null);
        // Exactly one stored notification is expected for the single pushed message.
        assertEquals(1, stored.getCount());
        stored.close();
    }
}
