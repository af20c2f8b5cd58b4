/*
 * Shows the followers of the user whose id comes from the arguments, in a paged list provided by
 * HeaderListFragment. The first page loads in onViewCreated, and the same request runs again from
 * the retry listener and from pull-to-refresh. Each response's X-Shou-Next-Page header is stored
 * as the cursor for the next request. Scrolling near the end appends later pages through
 * loadNextPage, which the loadingNextPage flag keeps to one request at a time. Tapping a row opens
 * that user's profile.
 */
package tv.shou.android.ui.follow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import retrofit2.Response;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.User;
import tv.shou.android.base.HeaderListFragment;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.ui.profile.ProfileActivity;
import tv.shou.android.util.TextBadges;
import tv.shou.android.widget.FollowButton;

public class FollowersFragment extends HeaderListFragment<User>
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private UserAPI api;
    private String userId;
    /**
     * Next-page cursor from the last response header. Null requests the first page.
     */
    private String nextPage;
    /**
     * True only when the last page was full and a next-page header came back. It gates
     * loadNextPage.
     */
    private boolean hasMore;
    /**
     * Set while a next-page request is running, so repeated onScroll calls do not start duplicate
     * requests.
     */
    private boolean loadingNextPage;

    public static FollowersFragment newInstance(final String userId) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new UserAPI();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // userId must be read here, before any request is built from it.
        userId = getArguments().getString("userId");
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
        setEmptyText(R.string.activity_no_follower);
        setEmptyIcon(R.drawable.ic_no_follower);
        // Retry repeats the request with the current nextPage cursor and resets the paging state
        // through the same mapping.
        setRetryListener(retryView -> {
            hideError();
            loadData(api.getFollowers(userId, nextPage)
                    .map(new Function<Response<List<User>>, List<User>>() {
                        @Override
                        public List<User> apply(Response<List<User>> response) throws Exception {
                            List<User> users = response.body();
                            // A page counts as full at 20 users. For example, 20 users with a
                            // non-empty header set hasMore to true, while 19 users or a missing
                            // header set it to false.
                            nextPage = response.headers().get("X-Shou-Next-Page");
                            hasMore = users != null && users.size() >= 20 && !TextUtils.isEmpty(nextPage);
                            return users;
                        }
                    }));
        });
        // load data
        loadData(api.getFollowers(userId, nextPage)
                .map(new Function<Response<List<User>>, List<User>>() {
                    @Override
                    public List<User> apply(Response<List<User>> response) throws Exception {
                        List<User> users = response.body();
                        nextPage = response.headers().get("X-Shou-Next-Page");
                        hasMore = users != null && users.size() >= 20 && !TextUtils.isEmpty(nextPage);
                        return users;
                    }
                }));
    }

    @Override
    public void onRefresh() {
        // Clearing the cursor makes the refresh fetch the first page, and the response's header
        // then sets the new cursor.
        nextPage = null;
        loadData(api.getFollowers(userId, nextPage)
                .map(new Function<Response<List<User>>, List<User>>() {
                    @Override
                    public List<User> apply(Response<List<User>> response) throws Exception {
                        List<User> users = response.body();
                        nextPage = response.headers().get("X-Shou-Next-Page");
                        hasMore = users != null && users.size() >= 20 && !TextUtils.isEmpty(nextPage);
                        return users;
                    }
                }));
    }

    @Override
    public int getScrollOffset() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_profile_list_item_user, parent, false);
        }

        SimpleDraweeView avatar = convertView.findViewById(R.id.profile_avatar);
        TextView name = convertView.findViewById(R.id.profile_name);
        TextView username = convertView.findViewById(R.id.profile_username);
        FollowButton followBtn = convertView.findViewById(R.id.profile_follow_btn);

        User user = getItem(position);
        // Falls back to the username when the display name is null or empty.
        name.setText(TextUtils.isEmpty(user.display_name) ? user.username : user.display_name);
        username.setText(user.username);
        TextBadges.setBadgeByFlag(getActivity(), name, user.is_verified);
        if (user.avatar != null) {
            avatar.setImageURI(user.avatar.small_url);
        } else {
            avatar.setImageResource(R.drawable.person_image_empty);
        }
        // The follow button gets this fragment's UserAPI and the row's user, so it can act on that
        // user.
        followBtn.bindAvatar(user, api, getActivity());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A null from getItemAt means the row holds no user, and the click is ignored.
        User user = getItemAt(position);
        if (user != null) {
            ProfileActivity.start(getActivity(), user.id);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more once the last visible row is within three rows of the end. For example, with
        // 20 items and rows 15 to 17 visible, 15 + 3 = 18 > 17, so it loads.
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) > totalItemCount - 3) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // Skips the request while one is running or when the last page was not full.
        if (!loadingNextPage && hasMore) {
            loadingNextPage = true;
            api.getFollowers(userId, nextPage).subscribe(new Consumer<Response<List<User>>>() {
                @Override
                public void accept(Response<List<User>> response) throws Exception {
                    List<User> users = response.body();
                    nextPage = response.headers().get("X-Shou-Next-Page");
                    hasMore = users != null && users.size() >= 20 && !TextUtils.isEmpty(nextPage);
                    // A null body leaves the list unchanged and hasMore false, so paging stops.
                    if (users != null) {
                        addAll(users);
                        notifyDataChanged();
                    }
                    loadingNextPage = false;
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    // Errors are reported, and the flag is cleared so a later scroll can try
                    // again.
                    ErrorHandler.handle(throwable);
                    loadingNextPage = false;
                }
            });
        }
    }
}
