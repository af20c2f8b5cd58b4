/*
 * Creates two casts with apps attached, then drives the search screen with the query "space",
 * selects the app tab and clicks its single result. The started intent is used to build the app
 * detail screen, whose info, videos and related tabs load from the server. The test waits until
 * all three tabs are filled and the action button is visible, then checks the header, the button
 * label, the tab count and one item from each tab. Two helpers find a tab fragment by class and
 * poll a condition while pumping the main looper.
 */
package tv.shou.android.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.android.plugins.RxAndroidPlugins;

import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.ICastAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.ShouAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Cast;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.ui.search.AppSearchFragment;
import tv.shou.android.ui.search.SearchActivity;

@RunWith(RobolectricTestRunner.class)
public class AppVideoDetailActivityTest extends ServerTestBase {

    @Test
    public void aSearchedAppOpensItsScreenWithHeaderAndTabsFromTheServer() throws Exception {
        new UserAPI().saveAccount(signUp("caster"));
        castWithApp("Space Game", "com.example.space");
        castWithApp("Road Game", "com.example.road");
        // From here on the screens get their answers on the main looper, as on a phone.
        RxAndroidPlugins.reset();

        ActivityController<SearchActivity> searching = Robolectric.buildActivity(SearchActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // newIntent delivers the search intent to the already-created activity, the route a query
        // takes into a running search screen.
        searching.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "space"));
        SearchActivity search = searching.get();
        ((ViewPager) search.findViewById(R.id.search_pager)).setCurrentItem(1);
        BaseListFragment<?> results = tab(search.getSupportFragmentManager().getFragments(), AppSearchFragment.class);
        // Only Space Game matches "space", so exactly one result is expected. The Road Game cast
        // exists so that it can appear later in the related tab.
        waitFor(() -> results.getCount() == 1);
        ListView list = results.getListView();
        // Clicking item 0 must start AppVideoDetailActivity. Robolectric records the intent
        // instead of launching it, so the next screen is built from that intent by hand.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(AppVideoDetailActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<AppVideoDetailActivity> controller = Robolectric.buildActivity(AppVideoDetailActivity.class, opened).setup();
        AppVideoDetailActivity screen = controller.get();
        BaseListFragment<?> info = tab(screen.getSupportFragmentManager().getFragments(), AppInfoFragment.class);
        BaseListFragment<?> videos = tab(screen.getSupportFragmentManager().getFragments(), AppVideosFragment.class);
        BaseListFragment<?> related = tab(screen.getSupportFragmentManager().getFragments(), AppRelatedFragment.class);
        Button action = screen.findViewById(R.id.app_action);
        // Five info rows, one video, one related app and a visible action button together mark the
        // end of all loading. Waiting on every part keeps the checks below from reading
        // half-filled tabs.
        waitFor(() -> info.getCount() == 5 && videos.getCount() == 1 && related.getCount() == 1
                && action.getVisibility() == View.VISIBLE);

        assertEquals("Space Game", ((TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertEquals(screen.getString(R.string.activity_account_btn_install), action.getText().toString());
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        // Info items are string arrays, and row 2 holds the package name in its second slot.
        assertEquals("com.example.space", ((String[]) info.getItem(2))[1]);
        assertEquals("Space Game live", ((Cast) videos.getItem(0)).title);
        // Road Game is the only related app; Space Game, the app being shown, is not listed.
        assertEquals("Road Game", ((App) related.getItem(0)).label);
    }

    /** A new live cast of the signed-in user, made with the app of that label and package. */
    private void castWithApp(String label, String packageName) throws Exception {
        // goLive from the base class supplies the cast id. The cast is then updated through the
        // Retrofit interface, and execute runs that call synchronously.
        String castId = goLive();
        Cast cast = new Cast();
        cast.title = label + " live";
        cast.app = new App();
        cast.app.label = label;
        cast.app.package_name = packageName;
        cast.app.platform = "Android";
        assertTrue(ShouAPI.getInstance().create(ICastAPI.class).update(castId, cast).execute().isSuccessful());
    }

    /**
     * Returns the first fragment of the given class as a BaseListFragment. A missing tab fails the
     * test with its class name instead of a null pointer later.
     */
    private static BaseListFragment<?> tab(List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return (BaseListFragment<?>) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Checks up to 100 times at 50 ms, about five seconds, idling the main looper after each sleep
     * so posted results reach the views. The final assertion re-evaluates the condition, so a
     * timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
