/*
 * Hosts a single message list fragment for the user passed in the intent, with a fixed chat title.
 * start and startNewTask build the same intent, but startNewTask adds NEW_TASK for callers outside
 * an activity, and back presses reach the fragment first.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zenmelix.shou.base.SingleFragmentActivity;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.msg.MsgListFragment;

import tv.shou.android.R;

public class ChatActivity extends SingleFragmentActivity {
    private MsgListFragment messageListFragment;

    @Override
    protected Fragment createFragment() {
        // The user is read from the "user" parcelable extra set by start or startNewTask, and the
        // fragment is kept so back presses can be forwarded to it.
        messageListFragment = MsgListFragment.newInstance(
                (User) getIntent().getParcelableExtra("user"), "com.zenmelix.shou.action.no.header", null);
        return messageListFragment;
    }

    public static final void start(Context context, User user) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user", user);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.streaming_chat));
        context.startActivity(intent);
    }

    public static final void startNewTask(Context context, User user) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user", user);
        intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.streaming_chat));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when there is no fragment or the fragment reports that
        // it did not consume the press.
        if (messageListFragment == null || !messageListFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
