/*
 * Seeds two payments for one signed-up buyer through the payment provider: one inserted with a
 * final field of 1 and one with 0. It then starts ShouCashService from the intent that
 * checkPayments queued. Next it polls the provider until a row with state 2 appears, and checks
 * that only order-1 reached that state while order-2 still reads back under state 0.
 */
package tv.shou.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.ShouCashPayment;
import tv.shou.android.api.model.User;
import tv.shou.android.provider.ShouCashPaymentProvider;

/**
 * A payment that was consumed but not yet reported is sent to the server and marked validated; the
 * billing stand-in answers unpaid, so nothing else is bought or consumed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShouCashServiceTest extends ServerTestBase {

    @Test
    public void aConsumedPaymentIsRestored() throws Exception {
        User buyer = signUp("buyer");
        new UserAPI().saveAccount(buyer);
        Application app = RuntimeEnvironment.getApplication();
        // Both rows carry buyer.id, which every query below also filters on, so rows belonging to
        // other users cannot affect the counts.
        ShouCashPaymentProvider.insertPayment(app, new ShouCashPayment(0, "order-1", app.getPackageName(),
                "shoucash20", 1000L, 0, "", "token-1", buyer.id, 1000L, 1));
        ShouCashPaymentProvider.insertPayment(app, new ShouCashPayment(0, "order-2", app.getPackageName(),
                "shoucash50", 2000L, 0, "", "token-2", buyer.id, 2000L, 0));

        ShouCashService.checkPayments(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // create and startCommand are driven by hand with the queued intent, because Robolectric
        // does not start the service itself.
        Robolectric.buildService(ShouCashService.class, intent).create().startCommand(0, 1);

        List<ShouCashPayment> validated = ShouCashPaymentProvider.queryPayments(app, buyer.id, 2);
        // Polls up to 100 times at 50 ms, about five seconds, because the report to the server
        // finishes off the test thread. The loop ends as soon as one validated row exists.
        for (int i = 0; i < 100 && validated.isEmpty(); i++) {
            Thread.sleep(50);
            validated = ShouCashPaymentProvider.queryPayments(app, buyer.id, 2);
        }
        assertEquals(1, validated.size());
        assertEquals("order-1", validated.get(0).orderId);
        // The one never consumed stays as it was.
        assertEquals("order-2", ShouCashPaymentProvider.queryPayments(app, buyer.id, 0).get(0).orderId);
    }
}
