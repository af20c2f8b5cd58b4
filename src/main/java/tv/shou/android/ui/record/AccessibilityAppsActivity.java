/*
 * Hosts AccessibilityAppListFragment in a single-fragment layout with a toolbar. The caller always
 * gets RESULT_OK, whether the screen is left through the toolbar's home button or through Back.
 */
package tv.shou.android.ui.record;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;

public class AccessibilityAppsActivity extends ToolbarActivity {
    private AccessibilityAppListFragment appsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayOptions(28);

        setContentView(R.layout.activity_single_fragment);

        appsFragment = new AccessibilityAppListFragment();

        // Using replace rather than add leaves only this new fragment in root_container, even when
        // a restored fragment is already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_container, appsFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only the home item is handled here. Any other item goes to the superclass, and its
        // return value is passed back.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;

                default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
