/*
 * Opens the list of users that one user follows: start puts the user id and a title into the
 * intent, and createFragment reads the id back to build the list fragment.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;

import tv.shou.android.R;

public class FollowingActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        return FollowingFragment.newInstance(userId);
    }

    /**
     * The "userId" key must match the one read in createFragment.
     */
    public static final void start(Context context, String userId) {
        Intent intent = new Intent(context, FollowingActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.activity_following_title));
        context.startActivity(intent);
    }

}
