/*
 * Opens a screen that hosts a single VideosFragment for a user. start puts the user and a resolved
 * title string into the Intent, and createFragment reads the user back to build the fragment.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.api.model.User;

public class VideosActivity extends SingleFragmentActivity {

    private User u;

    public static final void start(Context context, User user, int titleId) {
        Intent starter = new Intent(context, VideosActivity.class);
        starter.putExtra("user", user);
        starter.putExtra(Intent.EXTRA_TITLE, context.getString(titleId));
        context.startActivity(starter);
    }

    @Override
    protected Fragment createFragment() {
        // The "user" key must match the one written in start. getParcelableExtra gives null when
        // the extra is absent.
        u = getIntent().getParcelableExtra("user");
        return VideosFragment.newInstance(u);
    }
}
