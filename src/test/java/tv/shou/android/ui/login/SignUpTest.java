/*
 * Drives the account screen's e-mail sign-up through its real layout. A click with only an e-mail
 * must show the failure toast and store no token. A click with both fields must, once the server
 * answers, finish the screen, save the new user with its token, and start the account screen again
 * with type 5.
 */
package tv.shou.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.android.plugins.RxAndroidPlugins;
import tv.shou.android.R;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;

/** Sign-up by e-mail creates the account, signs it in and goes on to the profile step. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends ServerTestBase {

    @Test
    public void anEmailSignUpCreatesTheUserAndSignsIn() throws Exception {
        RxAndroidPlugins.reset();
        // The type extra picks the screen's mode; 0 is the mode whose sign-up button and fields
        // the test then uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("type", 0);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        EditText email = activity.findViewById(R.id.account_email);
        EditText password = activity.findViewById(R.id.account_password);

        // No password yet: nothing is sent.
        email.setText("new.comer@example.com");
        activity.findViewById(R.id.account_sign_up).performClick();
        assertEquals(activity.getString(R.string.activity_account_toast_sign_up_failed), ShadowToast.getTextOfLatestToast());
        // No token proves that the first click sent nothing that signed the user in.
        assertFalse(new UserAPI().hasToken());

        password.setText("secret123");
        activity.findViewById(R.id.account_sign_up).performClick();
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // the server's answer is delivered and the activity can finish.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        User me = new UserAPI().getAccount();
        assertEquals("new.comer@example.com", me.email);
        assertTrue(new UserAPI().hasToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("type", -1));
        // Only an e-mail was entered, so a non-empty username shows that the saved account came
        // back with one filled in.
        assertFalse(me.username.isEmpty());
    }
}
