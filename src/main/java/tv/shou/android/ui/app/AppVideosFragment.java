/*
 * Lists the casts made for one app, as one tab of the app screen's pager. onCreate reads the app
 * id from the arguments and creates the CastAPI client. onViewCreated then uses both to set the
 * empty text, the retry and item-click handlers, and to start the first load, so the fragment
 * lifecycle order matters here. getView builds each row with UserVideosFragment.castRow.
 */
package tv.shou.android.ui.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import tv.shou.android.R;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.base.ScrollableFragment;
import tv.shou.android.ui.account.UserVideosFragment;
import tv.shou.android.ui.profile.ProfileActivity;

/**
 * The videos tab of an app's screen: the app's casts, one row each with its snapshot and title. A
 * tap plays the video; a live cast opens on its chat.
 */
public class AppVideosFragment extends ScrollableFragment<Cast> {

    private CastAPI castApi;
    private String appId;

    /**
     * onCreate reads appId back from these arguments, so a fragment created with a plain
     * constructor would have no arguments to read.
     */
    public static AppVideosFragment newInstance(String appId) {
        AppVideosFragment fragment = new AppVideosFragment();
        fragment.setArguments(arguments(appId, 1));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castApi = new CastAPI();
        appId = getArguments().getString("appId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.activity_no_videos);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view is hidden before a new request for the same app id is made.
                hideError();
                loadData(castApi.listForApp(appId));
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cast cast = getItemAt(position);
                // stage 1 is live
                String action = cast.stage == 1 ? "com.ox7.shou.action.video.live"
                        : "com.ox7.shou.action.video.vod";
                ProfileActivity.startWithToken(getActivity(), cast.user.id, cast.token, action);
            }
        });
        // This runs only after the listeners are set, so a load that fails at once can already be
        // retried.
        loadData(castApi.listForApp(appId));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return UserVideosFragment.castRow(convertView, parent, getItem(position));
    }
}
