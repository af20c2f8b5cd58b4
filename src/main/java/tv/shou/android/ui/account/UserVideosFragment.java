/*
 * Lists a user's casts. onCreate reads the user from the arguments that newInstance stored, and
 * onViewCreated sets the empty text and the retry and tap handlers and starts loading the user's
 * videos. getView hands each row to castRow. A failed load is retried by hiding the error and
 * issuing the same request again.
 */
package tv.shou.android.ui.account;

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
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.User;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.ui.profile.ProfileActivity;

/**
 * The videos of the user passed to newInstance, one row each with its snapshot and title. A tap
 * plays the video.
 */
public class UserVideosFragment extends BaseListFragment<Cast> {

    private UserAPI userApi;
    private User user;

    public static UserVideosFragment newInstance(User user) {
        UserVideosFragment fragment = new UserVideosFragment();
        Bundle args = new Bundle();
        // The user is kept in the arguments rather than only in a field, so it is restored when
        // the framework re-creates the fragment.
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userApi = new UserAPI();
        user = getArguments().getParcelable("user");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.activity_no_videos);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                loadData(userApi.getVideos(user.id));
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped cast's token is passed to ProfileActivity together with this user's
                // id and the action string.
                ProfileActivity.startWithToken(getActivity(), user.id, getItem(position).token, "com.ox7.shou.action.video.vod");
            }
        });
        loadData(userApi.getVideos(user.id));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return castRow(convertView, parent, getItem(position));
    }

    /** A row of a cast list: its snapshot and title. */
    public static View castRow(View convertView, ViewGroup parent, Cast cast) {
        // The row is inflated only when the list offers no recycled one; attachToRoot is false
        // because the ListView adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_user_videos_item, parent, false);
        }

        final SimpleDraweeView thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.video_thumbnail);
        final TextView title = (TextView) convertView.findViewById(R.id.video_title);

        // Every view is set on each call, since a recycled row still shows the previous cast's
        // values.
        title.setText(cast.title);
        // A cast without a snapshot keeps the row's placeholder.
        if (cast.snapshot != null && !TextUtils.isEmpty(cast.snapshot.medium_url)) {
            thumbnail.setImageURI(cast.snapshot.medium_url);
        } else {
            // Setting null, rather than leaving the view alone, clears the image that a recycled
            // row showed for an earlier cast.
            thumbnail.setImageURI((String) null);
        }
        return convertView;
    }
}
