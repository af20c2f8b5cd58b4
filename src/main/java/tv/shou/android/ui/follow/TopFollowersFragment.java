/*
 * Shows a list of users returned by `UserAPI.getTopFollowers` for the user id given at creation.
 * Each row shows the user's name, contributed gems, verified badge, avatar and a follow button.
 * Tapping a row opens that user's profile. Build it with `newInstance`, because `onCreate` reads
 * the id from the arguments.
 */
package tv.shou.android.ui.follow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.util.TextBadges;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.widget.FollowButton;

public class TopFollowersFragment extends BaseListFragment<User>
    implements AdapterView.OnItemClickListener {

  private UserAPI userApi;
  private String userId;

  /**
   * The argument key "userId" must match the key `onCreate` reads back.
   */
  public static TopFollowersFragment newInstance(String userId) {
    TopFollowersFragment fragment = new TopFollowersFragment();
    final Bundle args = new Bundle();
    args.putString("userId", userId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // `getArguments()` only holds the id when the fragment was built through `newInstance`.
    userId = getArguments().getString("userId");
    userApi = new UserAPI();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setOnItemClickListener(this);

    // The empty text and icon are set before loading starts, so an empty result already has its
    // placeholder.
    setEmptyText(R.string.activity_no_following);
    setEmptyIcon(R.drawable.ic_no_following);

    loadData(userApi.getTopFollowers(userId));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused as they are, so every field below is set again for each position
    // and no earlier user's data is left behind.
    if (convertView == null) {
      convertView = LayoutInflater.from(getActivity())
          .inflate(R.layout.fragment_profile_list_item_top_user, parent, false);
    }
    final SimpleDraweeView avatarView = (SimpleDraweeView) convertView.findViewById(R.id.profile_avatar);
    final TextView nameView = (TextView) convertView.findViewById(R.id.profile_name);
    final TextView gemView = (TextView) convertView.findViewById(R.id.profile_gemstone);
    final FollowButton followButton = (FollowButton) convertView.findViewById(R.id.profile_follow_btn);

    final User user = getItem(position);
    // Falls back to the username when the display name is null or empty.
    nameView.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
    gemView.setText(String.valueOf(user.contributed_gems_amount));
    TextBadges.setBadgeByFlag(getActivity(), nameView, user.is_verified);
    // The placeholder is set explicitly when there is no avatar, so a recycled row does not keep
    // the previous user's picture.
    if (user.avatar != null) {
      avatarView.setImageURI(user.avatar.small_url);
    } else {
      avatarView.setImageResource(R.drawable.person_image_empty);
    }
    followButton.bindAvatar(user, userApi, getActivity());
    return convertView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Opens the profile of the tapped user by id.
    final User user = getItemAt(position);
    ProfileActivity.start(getActivity(), user.id);
  }

}
