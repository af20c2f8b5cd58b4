package tv.shou.android.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import tv.shou.android.R;
import tv.shou.android.api.CastAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Cast;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.base.SingleFragmentActivity;
import tv.shou.android.ui.account.UserVideosFragment;
import tv.shou.android.ui.profile.ProfileActivity;

/**
 * The videos made with one app, titled with the app's label. A tap plays the video.
 */
public class AppVideoDetailActivity extends SingleFragmentActivity {

    public static void start(Activity activity, App app) {
        Intent intent = new Intent(activity, AppVideoDetailActivity.class);
        intent.putExtra("app", app);
        intent.putExtra(Intent.EXTRA_TITLE, app.label);
        activity.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        return AppVideosFragment.newInstance((App) getIntent().getParcelableExtra("app"));
    }

    /**
     * The app's casts, one row each with its snapshot and title. A live cast opens on its chat.
     */
    public static class AppVideosFragment extends BaseListFragment<Cast> {

        private CastAPI castApi;
        private App app;

        public static AppVideosFragment newInstance(App app) {
            AppVideosFragment fragment = new AppVideosFragment();
            Bundle args = new Bundle();
            args.putParcelable("app", app);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            castApi = new CastAPI();
            app = getArguments().getParcelable("app");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            setEmptyText(R.string.activity_no_videos);
            setRetryListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideError();
                    loadData(castApi.listForApp(app.id));
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cast cast = getItem(position);
                    // stage 1 is live
                    String action = cast.stage == 1 ? "com.ox7.shou.action.video.live"
                            : "com.ox7.shou.action.video.vod";
                    ProfileActivity.startWithToken(getActivity(), cast.user.id, cast.token, action);
                }
            });
            loadData(castApi.listForApp(app.id));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return UserVideosFragment.castRow(convertView, parent, getItem(position));
        }
    }
}
