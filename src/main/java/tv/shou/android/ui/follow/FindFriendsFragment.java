/*
 * Lists friends found through a social network and lets the user follow them one by one or all at
 * once. The list comes from userApi.findFriends through the BaseListFragment loader, started in
 * onViewCreated and again from the retry button after an error. When loading finishes, the header
 * shows the count and network type, or a no-people message with the follow-all button hidden. Each
 * row shows the user's name, username, avatar and a follow button, and tapping it opens that
 * user's profile.
 */
package tv.shou.android.ui.follow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import tv.shou.android.base.BaseListFragment;
import tv.shou.android.api.AccountAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.FollowFriends;
import tv.shou.android.api.model.User;
import com.squareup.picasso.Picasso;

import tv.shou.android.widget.FollowButton;
import tv.shou.android.ui.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;

public class FindFriendsFragment extends BaseListFragment<User>  {

    /**
     * Social network type from the arguments; it is set in onCreate and shown in upper case in the
     * header text.
     */
    public String type;
    /**
     * Filled from the whole list at a follow-all, and emptied after it.
     */
    private List<String> friendIds = new ArrayList<>();
    /**
     * Both API clients are built in onCreate, so they exist before onViewCreated starts the first
     * load.
     */
    private AccountAPI accountApi;
    private UserAPI userApi;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    @BindView(R.id.message)
    TextView mMessage;
    @BindView(R.id.follow_all_friends)
    TextView mFollowFriends;
    @BindView(R.id.top_info)
    LinearLayout mTopInfo;

    public static FindFriendsFragment newInstance(String type) {
        FindFriendsFragment f = new FindFriendsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle comes from newInstance; a fragment created without arguments would have a
        // null getArguments here.
        type = getArguments().getString("type");
        accountApi = new AccountAPI();
        userApi = new UserAPI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_find_friends, container, false);

        unbinder = ButterKnife.bind(this, v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.activity_find_friends_no_people);
        setEmptyIcon(R.drawable.ic_no_results);

        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden before the same findFriends request is loaded again.
                hideError();
                loadData(userApi.findFriends());
            }
        });

        setLoadListener(new LoadListener() {

            @Override
            public void onDone() {
                if (getCount() != 0) {
                    // With results, the format gets the row count and the upper-cased type, for
                    // example 5 and "ABC" for five rows and a type of "abc".
                    mMessage.setText(getString(R.string.activity_find_friends_text, getCount(), type.toUpperCase()));
                    mTopInfo.setVisibility(View.VISIBLE);
                }
                else {
                    mMessage.setText(getString(R.string.activity_find_friends_no_people));
                    mTopInfo.setVisibility(View.VISIBLE);
                    // Only this branch hides the follow-all button; the top info is shown in both
                    // branches.
                    mFollowFriends.setVisibility(View.GONE);
                }
            }
        });

        loadData(userApi.findFriends());
    }

    @OnClick(R.id.follow_all_friends)
    public void followAll(View v) {
        // Every listed friend's id goes out in one request. Afterwards the list is cleared and
        // the button disabled, so the same ids cannot be sent twice from here.
        friendIds.clear();
        for (int i = 0; i < getCount(); i++) {
            friendIds.add(getItem(i).id);
        }
        // The array is sized to the list, so toArray fills it directly.
        String[] twoDTab = new String[friendIds.size()];
        FollowFriends friends = new FollowFriends(friendIds.toArray(twoDTab));

        // The follow request goes through the same loadData path as the friend list.
        loadData(accountApi.followFriends(friends));
        friendIds.clear();
        // Nothing in this fragment enables the button again, so follow-all works once per view.
        mFollowFriends.setEnabled(false);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled row is reused; only a null view inflates a new item layout, and each field
        // below is set again either way.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            view = inflater.inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }

        ImageView avatarView = findView(view, R.id.profile_avatar);
        TextView nameView = findView(view, R.id.profile_name);
        TextView usernameView = findView(view, R.id.profile_username);
        FollowButton followButton = findView(view, R.id.profile_follow_btn);

        final User user = getItem(position);

        // An empty or null display name falls back to the username.
        nameView.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        usernameView.setText(user.username);

        if (user.avatar != null) {
            Picasso.with(getActivity()).load(user.avatar.small_url).placeholder(R.drawable.person_image_empty).fit().into(avatarView);
        } else {
            // Default fallback avatar
            avatarView.setImageResource(R.drawable.person_image_empty);
        }

        // Each bind passes the current row's user, so a recycled button is tied to the user now
        // shown in that row.
        followButton.bindFollowing(user, userApi, getActivity());

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read again at click time from the captured position instead of
                // reusing the one bound above.
                User user = getItem(position);
                ProfileActivity.start(getActivity(), user.id);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding after super clears the bound views, which must not be used once the view is
        // destroyed.
        unbinder.unbind();
    }

}
