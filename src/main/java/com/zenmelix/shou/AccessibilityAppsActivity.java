/*
 * Hosts an AccessibilityAppsFragment in a single-fragment layout and reports RESULT_OK to its
 * caller whether the user leaves through the toolbar home button or the back key.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.view.MenuItem;

import com.zenmelix.shou.base.BaseActivity;

import tv.shou.android.R;

public class AccessibilityAppsActivity extends BaseActivity {
    private AccessibilityAppsFragment contentFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        b().b(28);

        setContentView(R.layout.activity_single_fragment);
        a(true);

        contentFragment = new AccessibilityAppsFragment();
        getSupportFragmentManager().a().b(R.id.root_container, contentFragment).b();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle;

        // The home button finishes the activity itself with RESULT_OK; any other item goes to the
        // superclass, and its answer is returned.
        if (android.R.id.home == item.getItemId()) {
            setResult(RESULT_OK);
            finish();
            isHandle = true;
        }
        else {
            isHandle = super.onOptionsItemSelected(item);
        }

        return isHandle;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the superclass call, so it is already in place when the back
        // key finishes the activity.
        setResult(RESULT_OK);

        super.onBackPressed();
    }
}
