/*
 * Opens a single-fragment screen that shows a user's videos. The user is passed as a parcelable
 * extra, and the title is taken from a string resource.
 */
package tv.shou.android.ui.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import tv.shou.android.api.model.User;
import tv.shou.android.base.SingleFragmentActivity;

public class VideosActivity extends SingleFragmentActivity {

  private User user;

  public static final void start(Context context, User user, int titleRes) {
    Intent intent = new Intent(context, VideosActivity.class);
    intent.putExtra("user", user);
    intent.putExtra(Intent.EXTRA_TITLE, context.getString(titleRes));
    context.startActivity(intent);
  }

  @Override protected Fragment createFragment() {
    // Reads back the user that start put in and passes it to UserVideosFragment.
    user = getIntent().getParcelableExtra("user");
    return UserVideosFragment.newInstance(user);
  }
}
