/*
 * Covers direct messages, roles, paid gifts and user search through the API classes, switching the
 * acting user with saveAccount between steps. A message is sent by one user and read back as the
 * other. A hater role makes the server refuse further messages with 403. Gifts fail with 402 until
 * a purchase credits coins. Search is matched against the sign-up names.
 */
package tv.shou.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import retrofit2.HttpException;
import tv.shou.android.api.model.Gem;
import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.PurchaseWrapper;
import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;
import tv.shou.android.utils.billing.PaymentOrder;

/** Messages, roles, gifts and search through the API classes, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest extends ServerTestBase {

    @Test
    public void aMessageReachesTheConversationAndABannedSenderIsMuted() {
        UserAPI userApi = new UserAPI();
        User bob = signUp("bob");
        userApi.saveAccount(signUp("ann"));
        // ann sends to bob; the test then acts as bob to read the conversation with ann.
        new MessageAPI().create(bob.id, new Message("hi bob")).blockingFirst();

        userApi.saveAccount(bob);
        // Signs in as ann to get her id, which names the conversation and later the role target.
        // The returned user is also saved later to act as ann.
        User ann = new AccountAPI().loginByIdentify("ann", "secret123").blockingFirst();
        List<Message> conversation = new MessageAPI().conversation(ann.id).blockingFirst();
        assertEquals(1, conversation.size());
        assertEquals("hi bob", conversation.get(0).text);
        assertEquals("ann", conversation.get(0).user.username);

        // bob gives ann the hater role. haters then lists one user, and a message from ann must be
        // refused with 403.
        User banned = new RoleAPI().create(bob.id, new Role("hater", ann.id)).blockingFirst();
        assertEquals("hater", banned.role);
        assertEquals(1, userApi.haters(bob.id).blockingFirst().size());
        userApi.saveAccount(ann);
        try {
            new MessageAPI().create(bob.id, new Message("still there?")).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(403, e.code());
        }
        userApi.saveAccount(bob);
        // Deleting the role returns ann with no role.
        assertNull(new RoleAPI().delete(bob.id, ann.id).blockingFirst().role);
    }

    @Test
    public void boughtCashGoesToAnotherUserAsGems() {
        UserAPI userApi = new UserAPI();
        User star = signUp("star");
        userApi.saveAccount(signUp("fan"));
        try {
            // With no coins yet, the gift is refused with 402.
            userApi.gems(star.id, new Gem[]{new Gem("pizza", 2)}).blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(402, e.code());
        }

        PurchaseWrapper purchase = new PurchaseWrapper();
        purchase.platform = "Android";
        purchase.receipt = new PaymentOrder();
        purchase.receipt.setProductId("shoucash20");
        // Buying product shoucash20 credits 20 coins.
        assertEquals(20, new AccountAPI().payment(purchase).blockingFirst().coins_amount);

        // The gifts cost 18 of the 20 coins, leaving fan with 2. The same 18 is expected as star's
        // gems_amount.
        User fan = userApi.gems(star.id, new Gem[]{new Gem("pizza", 2), new Gem("beer", 1)}).blockingFirst();
        assertEquals(2, fan.coins_amount);
        assertEquals(18, userApi.show(star.id).blockingFirst().gems_amount);
    }

    @Test
    public void searchFindsUsersByName() {
        signUp("gamer_one");
        signUp("gamer_two");
        new UserAPI().saveAccount(signUp("other"));
        // searchPlayers returns a list directly rather than an observable. "gamer" matches both
        // gamer names and not "other", and an unmatched query gives an empty list.
        List<User> found = new SearchAPI().searchPlayers("gamer");
        assertEquals(2, found.size());
        assertEquals(0, new SearchAPI().searchPlayers("nobody").size());
    }
}
