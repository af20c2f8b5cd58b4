/*
 * Searches apps and games through SearchAPI and lists each result with its icon, player count and
 * cast count; tapping a row opens its detail screen. The first query comes from the "query"
 * argument and is loaded in onViewCreated, while later queries arrive through runSearch, which
 * BaseSearchFragment calls from applyPendingQuery. The retry button and runSearch both read
 * lastQuery, so a retry always repeats the most recent search.
 */
package tv.shou.android.ui.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import io.reactivex.Observable;

import tv.shou.android.R;
import tv.shou.android.api.SearchAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.util.StringUtils;
import tv.shou.android.ui.app.AppVideoDetailActivity;

public class AppSearchFragment extends BaseSearchFragment<App> implements AdapterView.OnItemClickListener {

    private SearchAPI searchApi;

    /**
     * The query that retry repeats: set from the arguments in onViewCreated, then replaced by each
     * runSearch.
     */
    private String lastQuery;


    /**
     * The query goes into the arguments Bundle, so it is still there when onViewCreated reads it
     * back.
     */
    public static AppSearchFragment newInstance(String query) {
        AppSearchFragment f = new AppSearchFragment();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("query", query);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is ready before onViewCreated or runSearch loads anything.
        searchApi = new SearchAPI();
    }

    @Override
    public void runSearch(String query) {
        // Saved before loading so that a retry after a failed search repeats this query, not the
        // one from the arguments.
        lastQuery = query;
        clearItems();
        mListView.setAdapter(null);
        loadData(Observable.fromCallable(() -> searchApi.searchApps(query)).compose(applySchedulers()));
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The argument can be null when the activity built this page before any search intent
        // arrived.
        lastQuery = getArguments().getString("query");

        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.activity_search_no_games);
        setEmptyIcon(R.drawable.ic_no_results);

        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                loadData(Observable.fromCallable(() -> searchApi.searchApps(lastQuery)).compose(applySchedulers()));
            }
        });


        // Null or empty text shows the content view without calling the API.
        if(TextUtils.isEmpty(lastQuery)) {
            showContent();
        }
        else {
            loadData(Observable.fromCallable(() -> searchApi.searchApps(lastQuery)).compose(applySchedulers()));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_list_item_like, parent, false);

        }

        final SimpleDraweeView avatarView = (SimpleDraweeView) findView(convertView, R.id.app_icon);
        TextView titleView = findView(convertView, R.id.title);
        TextView playerView = findView(convertView, R.id.players);
        TextView castView = findView(convertView, R.id.casts);
        TextView tagView = findView(convertView, R.id.group);

        App item = getItem(position);
        avatarView.setImageURI(item.icon.medium_url);
        titleView.setText(item.label);
        // Counts go through StringUtils.formatCount before being put into the localized templates.
        playerView.setText(getString(R.string.activity_account_text_game_players, StringUtils.formatCount(item.users_count)));
        castView.setText(getString(R.string.activity_account_text_game_casts, StringUtils.formatCount(item.casts_count)));

        // Group is not shown in search results
        tagView.setVisibility(View.GONE);

        return convertView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        App item = getItem(position);
        // The whole App object is handed to the detail activity, not just an id.
        AppVideoDetailActivity.start(getActivity(), item);
    }


}
