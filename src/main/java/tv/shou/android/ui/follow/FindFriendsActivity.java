/*
 * Hosts the friend finder for one social network type, which start passes as the "type" extra and
 * which is read again for both the title and the fragment. The menu's next action opens
 * ScreenActivity and finishes this screen.
 */
package tv.shou.android.ui.follow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import tv.shou.android.ui.home.ScreenActivity;
import tv.shou.android.base.SingleFragmentActivity;

import tv.shou.android.R;

public class FindFriendsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up navigation is hidden, and the title fills its format with the type in upper case, so
        // start must have supplied the extra.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(getString(R.string.activity_find_friends_title, getIntent().getStringExtra("type").toUpperCase()));
    }

    @Override
    protected Fragment createFragment() {
        return FindFriendsFragment.newInstance(getIntent().getStringExtra("type"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_friends, menu);

        // The menu is inflated before calling super, so the next action shows next to any items
        // the base class adds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                ScreenActivity.start(this);
                // Finishing after starting ScreenActivity means back from there does not return to
                // this screen.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void start(Context context, String social_type) {
        Intent intent = new Intent(context, FindFriendsActivity.class);
        intent.putExtra("type", social_type);
        context.startActivity(intent);
    }

}
