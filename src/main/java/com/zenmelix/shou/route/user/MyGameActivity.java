/*
 * Opens a game list for one user inside the account layout. start() puts the user id into the
 * intent as the "userId" extra, and onCreate reads it back and hands it to a MyGameFragment placed
 * in the content frame.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.ShouApplication.TrackerId;
import com.zenmelix.shou.base.BaseActivity;

import tv.shou.android.R;

public class MyGameActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ShouApplication) getApplication()).getTracker(TrackerId.APP_TRACKER);

        getActionBarHelper().setDisplayOptions(12);

        setContentView(R.layout.activity_account);
        setHomeEnabled(true);
        // replace() swaps out whatever fragment already sits in content_frame; if the intent has
        // no "userId" extra, getStringExtra yields null and that null goes to the fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, MyGameFragment.newInstance(getIntent().getStringExtra("userId")))
                .commit();

        getActionBarHelper().setTitle(R.string.tab_games);
    }

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, MyGameActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }
}
