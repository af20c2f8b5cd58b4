/*
 * Builds a small follow graph on the test server: pal follows ann and bob, and a newcomer follows
 * pal. Signed in as the newcomer, the friends screen opened with type facebook shows two users.
 * Pressing Follow all disables the button at once, and the test waits until both listed users are
 * marked as followed. It then checks that findFriends returns nothing more to suggest.
 */
package tv.shou.android.ui.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import tv.shou.android.R;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;

/** The people a friend follows are listed, and Follow all follows them. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest extends ServerTestBase {

    @Test
    public void friendsOfAFriendAreListedAndFollowedAtOnce() throws Exception {
        User pal = signUp("pal");
        User ann = signUp("ann");
        User bob = signUp("bob");
        // Each saveAccount switches the signed-in user, so the next two follows are made by pal,
        // and the follow after the newcomer's sign-up is made by the newcomer.
        new UserAPI().saveAccount(pal);
        new UserAPI().follow(ann.id).blockingFirst();
        new UserAPI().follow(bob.id).blockingFirst();
        new UserAPI().saveAccount(signUp("newcomer"));
        new UserAPI().follow(pal.id).blockingFirst();
        // The screen's answers come back on the main looper, as on a phone.
        RxAndroidPlugins.reset();

        // The "type" extra of facebook is what produces the FACEBOOK text checked in the title and
        // message below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsActivity.class)
                .putExtra("type", "facebook");
        FindFriendsActivity activity = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // A child count of 2 means both users were bound to rows, not merely that an adapter was
        // set.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("Friends on FACEBOOK", activity.getSupportActionBar().getTitle().toString());
        assertEquals("2 of your friends on FACEBOOK are here",
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        TextView followAll = activity.findViewById(R.id.follow_all_friends);
        assertTrue(followAll.performClick());
        // The disabled state is checked before the looper is idled, so the button must be disabled
        // synchronously inside the click handler.
        assertFalse(followAll.isEnabled());
        // The list then shows the followed users as the server answers them.
        waitFor(() -> list.getCount() == 2 && ((User) list.getItemAtPosition(0)).is_following
                && ((User) list.getItemAtPosition(1)).is_following);

        // The main-thread scheduler is swapped for trampoline so that blockingFirst on the test
        // thread does not wait on a looper nobody idles. An empty result shows that everyone
        // suggested is now followed.
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        assertTrue(new UserAPI().findFriends().blockingFirst().isEmpty());
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper through its shadow each time. A
     * final assertion turns a timeout into a test failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
