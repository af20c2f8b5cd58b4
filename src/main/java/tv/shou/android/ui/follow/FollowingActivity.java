/*
 * Opens a single-fragment screen listing the users that one user follows.
 */
package tv.shou.android.ui.follow;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import tv.shou.android.R;
import tv.shou.android.base.SingleFragmentActivity;

public class FollowingActivity extends SingleFragmentActivity {

    /**
     * Puts the user id and the following title into the intent. createFragment later reads the id.
     */
    public static final void start(final Context context, final String userId) {
        Intent intent = new Intent(context, FollowingActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_following_title));
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        // Builds the fragment from the "userId" extra that start wrote.
        return FollowingFragment.newInstance(getIntent().getStringExtra("userId"));
    }
}
