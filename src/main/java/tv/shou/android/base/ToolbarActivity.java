/*
 * Base activity that prepares display metrics, sets up the action bar's up arrow and routes back
 * presses through fragments. onCreate stores the status bar height and refreshes display metrics
 * in the shared DisplayUtils, then styles the action bar if one exists. Up navigation finishes the
 * activity, and onBackPressed offers the press to back-handling fragments before falling back to
 * the default behaviour.
 */
package tv.shou.android.base;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

import tv.shou.android.R;
import tv.shou.android.util.DisplayUtils;
import tv.shou.android.util.StatusBarUtils;
import tv.shou.android.util.SystemUtils;

public class ToolbarActivity extends RxAppCompatActivity {
    
    @SuppressLint("NewApi")
	@SuppressWarnings("ResourceType") @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when the platform has no status_bar_height dimen. In that case
        // statusBarHeight keeps its previous value.
        int statusBarResourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResourceId > 0) DisplayUtils.statusBarHeight = getResources().getDimensionPixelSize(statusBarResourceId);
        DisplayUtils.refreshDisplayMetrics(this, getResources().getConfiguration());
        // Styling is skipped when no support action bar exists at this point in onCreate.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setElevation(0.0F);

            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_action_arrow_back);
            // Auto-mirroring flips the arrow in right-to-left layouts.
            DrawableCompat.setAutoMirrored(upArrow, true);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button simply finishes this activity; returning true marks the
                // item as handled.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tints the status bar behind a translucent one (API 19). */
    protected SystemBarTintManager createTintManager() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        return tintManager;
    }

    protected void applyToolbarInset(Toolbar toolbar) {
        // Before Lollipop, the toolbar height grows by the status bar height; for example, a 56 px
        // toolbar with a 24 px status bar becomes 80 px.
        if (!SystemUtils.isAtLeastLollipop()) {
            int inset = StatusBarUtils.getStatusBarHeight(this);
            ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
            if (lp != null) lp.height += inset;
        }
    }

    @Override public void onBackPressed() {
        // Fragments are walked from the end of the manager's list toward the start, and the first
        // one whose onBackPressed returns true consumes the press.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (int i = fragments.size()-1; i >= 0; i--) {
                Fragment child = fragments.get(i);
                if (child != null && child instanceof BackHandlingFragment) {
                    BackHandlingFragment backHandlingFragment = (BackHandlingFragment)child;
                    if (backHandlingFragment.onBackPressed()) return;
                }
            }
        }
        // Reached when no fragment handled the press.
        super.onBackPressed();
    }
}
