/*
 * Checks the home screen's start-up paths against the test server from ServerTestBase. With no
 * saved account, the activity finishes at once and starts the landing screen. With a saved
 * account, it stays open and shows a pager with more than one tab. A search intent opens the
 * search screen, whose user tab lists only the matching user. Tests that need server answers reset
 * the RxAndroid plugins so that results arrive on the main looper, then idle that looper to
 * deliver them.
 */
package tv.shou.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.android.plugins.RxAndroidPlugins;
import tv.shou.android.R;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.ui.login.LandingActivity;
import tv.shou.android.ui.search.SearchActivity;
import tv.shou.android.ui.search.UserSearchFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest extends ServerTestBase {

    @Test
    public void aSignedOutUserIsSentToTheLandingScreen() {
        // Only create() is run, not setup(), because the assertions show the redirect already
        // happens during creation; the activity is finishing before it would ever be resumed.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).create();
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSignedInUserSeesTheHomeTabs() {
        new UserAPI().saveAccount(signUp("homeuser"));
        // The home lists get their answers on the main looper, as on a phone.
        RxAndroidPlugins.reset();
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Runs the callbacks that were queued on the main looper while setup() built the activity
        // and its fragments.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNotNull(pager);
        // The test asks for more than one page rather than an exact count, so it holds however
        // many home tabs the adapter builds.
        assertTrue(pager.getAdapter().getCount() > 1);
    }

    @Test
    public void aSearchThatOpensTheSearchScreenListsItsUsers() throws Exception {
        new UserAPI().saveAccount(signUp("searcher"));
        // Only the first of the three sign-ups is saved as the device account; annie and bob exist
        // only as server users to be found by the search.
        signUp("annie");
        signUp("bob");
        RxAndroidPlugins.reset();
        Intent search = new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra(SearchManager.QUERY, "ann");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        UserSearchFragment users = null;
        // The fragment may not be attached yet and its results come from a background fetch. The
        // loop sleeps 50 ms and idles the main looper up to 100 times, about five seconds, until a
        // UserSearchFragment holding at least one user is found.
        for (int i = 0; i < 100 && (users == null || users.getCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
                if (tab instanceof UserSearchFragment) {
                    users = (UserSearchFragment) tab;
                }
            }
        }
        // Exactly one hit: "ann" matches annie but neither bob nor searcher.
        assertEquals(1, users.getCount());
        assertEquals("annie", users.getItem(0).username);
    }
}
