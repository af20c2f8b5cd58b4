/*
 * Checks the statistics screens against figures built on the test server. One caster goes live
 * twice, other accounts view and like those casts, and the summary and the per-cast likes list
 * must show the totals. Before each test the RxJava IO scheduler is swapped for trampoline, so
 * requests run on the calling thread and views are filled by the end of setup() with no polling.
 * After each test the plugins are reset, so later tests get the normal schedulers. A second test
 * opens the detail screen for an unknown user and expects the error view instead of the progress.
 */
package tv.shou.android.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import tv.shou.android.R;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.ServerTestBase;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;

@RunWith(RobolectricTestRunner.class)
public class StatisticActivityTest extends ServerTestBase {

    @Before
    public void requestsOnThisThread() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    /**
     * Reads the text of the TextView with the given id under root; the cast throws if that id
     * belongs to another kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theStatisticsShowTheUsersFiguresOverTheirCasts() throws Exception {
        UserAPI userApi = new UserAPI();
        User caster = signUp("caster");
        userApi.saveAccount(caster);
        // goLive is called while the caster is the saved account, so both casts belong to the
        // caster; older is made first.
        String older = goLive();
        String newer = goLive();
        CastAPI castApi = new CastAPI();
        // Switching the saved account makes the following show and like calls act as fan and then
        // as friend. Views: older twice, newer once, 3 in all. Likes: one, on older.
        userApi.saveAccount(signUp("fan"));
        castApi.show(older).blockingFirst();
        castApi.like(older).blockingFirst();
        castApi.show(newer).blockingFirst();
        userApi.saveAccount(signUp("friend"));
        castApi.show(older).blockingFirst();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticActivity.class)
                .putExtra("userId", caster.id);
        StatisticActivity statistics = Robolectric.buildActivity(StatisticActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, statistics.findViewById(R.id.content).getVisibility());
        // The figures are shown with a space on each side, so the expected text is " 3 ", not "3".
        assertEquals(" 3 ", text(statistics.getWindow().getDecorView(), R.id.num_views));
        assertEquals(" 1 ", text(statistics.getWindow().getDecorView(), R.id.num_likes));

        statistics.findViewById(R.id.chart_likes).performClick();
        Intent next = shadowOf(statistics).getNextStartedActivity();
        // Robolectric only records the intent the chart click started, so it is replayed into a
        // new detail activity here.
        StatisticDetailActivity likes = Robolectric.buildActivity(StatisticDetailActivity.class, next).setup().get();
        assertEquals(" 1 ", text(likes.getWindow().getDecorView(), R.id.statistic_num));
        ListView list = likes.findViewById(R.id.listView);
        // One row per cast of the caster, two here.
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the newer cast has no like, the older one has one.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("0", text(newest, R.id.times));
        assertEquals("likes", text(newest, R.id.unit));
        assertEquals("1", text(list.getAdapter().getView(1, null, list), R.id.times));
    }

    @Test
    public void anUnknownUserShowsTheRetry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatisticDetailActivity.class)
                .putExtra("userId", "nobody").putExtra("type", 0);
        StatisticDetailActivity detail = Robolectric.buildActivity(StatisticDetailActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.error_container).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.progress).getVisibility());
    }
}
