/*
 * Checks that the static AccountActivity.signOut, given only the application context, drops the
 * saved token and starts the landing screen. The token is asserted present first, so the later
 * false shows that signOut removed it.
 */
package tv.shou.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest extends ServerTestBase {

    @Test
    public void signingOutForgetsTheAccountAndOpensTheLandingScreen() {
        new UserAPI().saveAccount(signUp("leaver"));
        assertTrue(new UserAPI().hasToken());
        Application app = RuntimeEnvironment.getApplication();

        AccountActivity.signOut(app);

        assertFalse(new UserAPI().hasToken());
        // The start is read from the application's shadow, not an activity's, because signOut is
        // handed only the application.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    }
}
