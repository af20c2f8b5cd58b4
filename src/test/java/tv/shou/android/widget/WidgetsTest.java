/*
 * Exercises the custom widgets: LikeButton toggling and its listener, FlowLayout's wrapping and
 * centring of rows, PinEntryView reporting only a whole pin, and TabBarView building one tab per
 * pager page. Every view is built on one plain activity created with the test instance. LikeButton
 * gets its icons and unlikeable flag through an attribute set, the way inflation would supply
 * them.
 */
package tv.shou.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.shou.android.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private LikeButton likeButton(boolean unlikeable) {
        // The unlikeable flag is passed as the text "true" or "false", as an attribute in a layout
        // would be.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.likeIcon, "@drawable/ic_verified")
                .addAttribute(R.attr.unlikeIcon, "@drawable/ic_moderator")
                .addAttribute(R.attr.unlikeable, String.valueOf(unlikeable))
                .build();
        return new LikeButton(activity, attrs);
    }

    @Test
    public void likeButtonTogglesAndAPlainOneCannotBeUnliked() {
        final List<Boolean> heard = new ArrayList<>();
        LikeButton button = likeButton(true);
        button.setOnLikeListener(heard::add);
        button.performClick();
        // Runs main-looper work due within one second, so whatever the click posted is done before
        // the next click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A button that can be unliked reports true on its first click and false on its second.
        assertEquals(2, heard.size());
        assertEquals(true, heard.get(0));
        assertEquals(false, heard.get(1));

        LikeButton plain = likeButton(false);
        plain.setOnLikeListener(heard::add);
        plain.setLiked(true);
        plain.performClick();
        // Neither setLiked(true) nor the click on the liked plain button adds to the list, so it
        // still holds the first two values.
        assertEquals(2, heard.size());
    }

    @Test
    public void aLikeShownAgainAfterAnUnlikeIsAtFullSizeAndOpaque() {
        LikeButton button = likeButton(true);
        button.setLiked(true);
        // This click unlikes the button; after the posted work runs, setLiked(true) must show the
        // like again.
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        button.setLiked(true);
        View like = button.findViewById(R.id.like);
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals(1.0f, like.getScaleX(), 0);
        assertEquals(1.0f, like.getScaleY(), 0);
        // Scale and alpha are checked at exactly 1, so a like left shrunk or faded by the unlike
        // would fail.
        assertEquals(1.0f, like.getAlpha(), 0);
    }

    @Test
    public void flowLayoutWrapsAChildThatWouldPassTheWidth() {
        FlowLayout flow = new FlowLayout(activity);
        for (int i = 0; i < 3; i++) {
            View child = new View(activity);
            // Three children 120 px wide in 300 px: two fit in a row (240 px), while a third would
            // end at 360, so it wraps to a second row.
            child.setLayoutParams(new ViewGroup.MarginLayoutParams(120, 40));
            flow.addView(child);
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        // Two rows of 40 px give a measured height of 80.
        assertEquals(80, flow.getMeasuredHeight());
        assertEquals(120, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(1).getTop());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(40, flow.getChildAt(2).getTop());
    }

    @Test
    public void flowLayoutCentresARowWithinItsPadding() {
        FlowLayout flow = new FlowLayout(activity);
        flow.setGravity(0);
        // With 30 px padding on each side the inner width is 240, so the 120 px child is expected
        // at 30 + (240 - 120) / 2 = 90.
        flow.setPadding(30, 0, 30, 0);
        View child = new View(activity);
        child.setLayoutParams(new ViewGroup.MarginLayoutParams(120, 40));
        flow.addView(child);
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 300, flow.getMeasuredHeight());
        assertEquals(90, child.getLeft());
    }

    @Test
    public void pinEntryReportsOnlyAWholePin() {
        PinEntryView pin = new PinEntryView(activity, null);
        final List<String> entered = new ArrayList<>();
        pin.setOnPinEnteredListener(entered::add);
        EditText input = null;
        // The entry's text field is found among its children; if there were several, the last one
        // would be kept.
        for (int i = 0; i < pin.getChildCount(); i++) {
            if (pin.getChildAt(i) instanceof EditText) {
                input = (EditText) pin.getChildAt(i);
            }
        }
        input.setText("12");
        // Two digits are not a whole pin, so nothing is reported.
        assertEquals(0, entered.size());
        input.setText("123456");
        // Six digits are cut to four, and the first value reported is that four-digit pin.
        assertEquals("1234", pin.getText().toString());
        assertEquals("1234", entered.get(0));
    }

    /** Three pages with titles, the second with an icon. */
    private static class Pages extends PagerAdapter implements TabBarView.TabProvider {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, since instantiateItem returns the very view it adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        @Override
        public int getTabIcon(int position) {
            // Pages other than position 1 return 0, meaning no icon.
            return position == 1 ? R.drawable.ic_verified : 0;
        }
    }

    @Test
    public void tabBarHasATabPerPageAndATapTurnsThePage() {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new Pages());
        TabBarView tabs = new TabBarView(activity);
        // setViewPager builds the tabs from the pager's adapter.
        tabs.setViewPager(pager, activity);
        assertEquals(3, tabs.getChildCount());
        // Each tab's content description is its page title.
        assertEquals("Page 2", tabs.getChildAt(2).getContentDescription());
        // Page 0 is current, so its tab is fully opaque.
        assertEquals(1.0f, tabs.getChildAt(0).getAlpha(), 0);

        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1.0f, tabs.getChildAt(2).getAlpha(), 0);
        // After the tap, the selected tab is opaque and the others drop to 0.6 alpha.
        assertEquals(0.6f, tabs.getChildAt(0).getAlpha(), 0);
    }
}
