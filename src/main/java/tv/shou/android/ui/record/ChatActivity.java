/*
 * Shows the message list for one user, passed as the "user" extra, in a single-fragment screen
 * titled with the streaming chat string.
 */
package tv.shou.android.ui.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.shou.android.R;
import tv.shou.android.api.model.User;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.ui.msg.MsgListFragment;

public class ChatActivity extends SingleFragmentActivity {
    private MsgListFragment fragment;

    @Override
    protected Fragment createFragment() {
        // The user is read from the extra that start writes. Launching without that extra passes
        // null to newInstance.
        fragment = MsgListFragment.newInstance(
            (User) getIntent().getParcelableExtra("user"),
            "tv.shou.android.action.no.header", null);

        return fragment;
    }

    /**
     * Puts into the intent the user, which createFragment reads back, and the chat title under
     * Intent.EXTRA_TITLE.
     */
    public final static void start(Context context, User user) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("user", user);
        intent.putExtra(Intent.EXTRA_TITLE,
                context.getString(R.string.streaming_chat));

        context.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
