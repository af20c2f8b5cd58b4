package tv.shou.android.ui.search;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;

import tv.shou.android.R;
import tv.shou.android.api.SearchAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.util.TextBadges;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.widget.FollowButton;

public class UserSearchFragment extends BaseSearchFragment<User> {

    private SearchAPI searchApi;
    private UserAPI userApi;

    public static UserSearchFragment newInstance(String query) {
        UserSearchFragment f = new UserSearchFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("query", query);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their view hierarchy has been completely created.
     * The fragment's view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The API objects exist only after the view is created; runSearch and retry depend on
        // them.
        searchApi = new SearchAPI();
        userApi = new UserAPI();

        // query is taken from the arguments, so a later setQuery with the same text does not mark
        // a search as pending.
        query = getArguments().getString("query");
        setEmptyText(R.string.activity_search_no_peoples);
        setEmptyIcon(R.drawable.ic_no_results);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                loadData(Observable.fromCallable(() -> searchApi.searchPlayers(query)).compose(applySchedulers()));
            }
        });


        if (TextUtils.isEmpty(query)) {
            showContent();
        }
        else {
            loadData(Observable.fromCallable(() -> searchApi.searchPlayers(query)).compose(applySchedulers()));
        }
    }

    @Override
    public void runSearch(String query) {
        this.query = query;
        clearItems();
        mListView.setAdapter(null);
        loadData(Observable.fromCallable(() -> searchApi.searchPlayers(query)).compose(applySchedulers()));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }
        SimpleDraweeView avatarView = findView(convertView, R.id.profile_avatar);
        TextView nameView = findView(convertView, R.id.profile_name);
        TextView usernameView = findView(convertView, R.id.profile_username);
        FollowButton followBtn = findView(convertView, R.id.profile_follow_btn);

        User user = getItem(position);
        // Falls back to username when display_name is null or empty.
        nameView.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        TextBadges.setBadgeByFlag(getActivity(), nameView, user.is_verified);
        usernameView.setText(user.username);
        // avatar is optional; without it the image URI is cleared.
        if (null != user.avatar) {
            avatarView.setImageURI(user.avatar.small_url);
        } else {
            avatarView.setImageURI((Uri) null);
        }

        followBtn.bindAvatar(user, userApi, getActivity());

        // Set again on each bind; the item is read at click time from the position of this bind.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = getItem(position);
                ProfileActivity.start(getActivity(), user.id);
            }
        });

        return convertView;
    }


}
