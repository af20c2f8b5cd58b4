/*
 * Lists the apps returned by getInfluxApps for the app whose id is in the arguments, each row
 * showing the icon, label, player and cast counts and group. The same request is issued on first
 * view and again from the retry button after the error is hidden. A tapped row's app is handed to
 * AppVideoDetailActivity.
 */
package tv.shou.android.ui.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.base.ScrollableFragment;
import tv.shou.android.util.StringUtils;

/**
 * The related tab of an app's screen: the apps that its broadcasters also broadcast. A tap opens
 * that app's screen.
 */
public class AppRelatedFragment extends ScrollableFragment<App> {

    private AppAPI appApi;
    private String appId;

    public static AppRelatedFragment newInstance(String appId) {
        AppRelatedFragment fragment = new AppRelatedFragment();
        // Tab index 2 is passed to the activity's onScrolled with each scroll of this list.
        fragment.setArguments(arguments(appId, 2));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appApi = new AppAPI();
        // The id is read once in onCreate, so the first load and every retry use the same id.
        appId = getArguments().getString("appId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.app_related_none);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                loadData(appApi.getInfluxApps(appId));
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppVideoDetailActivity.start(getActivity(), getItemAt(position));
            }
        });
        loadData(appApi.getInfluxApps(appId));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when the list has none to recycle; the views below are set on
            // every call so that a reused row shows the current app.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_app_list_item_like, parent, false);
        }
        App item = getItem(position);
        ((SimpleDraweeView) findView(convertView, R.id.app_icon)).setImageURI(item.icon.medium_url);
        ((TextView) findView(convertView, R.id.title)).setText(item.label);
        ((TextView) findView(convertView, R.id.players)).setText(getString(R.string.activity_account_text_game_players, StringUtils.formatCount(item.users_count)));
        ((TextView) findView(convertView, R.id.casts)).setText(getString(R.string.activity_account_text_game_casts, StringUtils.formatCount(item.casts_count)));
        ((TextView) findView(convertView, R.id.group)).setText(item.group_as);
        return convertView;
    }
}
