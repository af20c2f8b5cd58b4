package tv.shou.android.api;

import io.reactivex.schedulers.Schedulers;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.User;

/**
 * Wraps ISearchAPI. Unlike the other API classes it returns the results themselves, because the
 * search fragments add them straight to their lists: the request runs on the io scheduler while
 * the caller waits for it, and a failed request throws.
 */
public class SearchAPI extends ShouAPI {
    private final ISearchAPI mSearchAPI;

    public SearchAPI() {
        mSearchAPI = getInstance().create(ISearchAPI.class);
    }

    public List<User> searchPlayers(String query) {
        return mSearchAPI.users(query).subscribeOn(Schedulers.io())
                .blockingFirst();
    }

    public List<App> searchApps(String query) {
        return mSearchAPI.apps(query).subscribeOn(Schedulers.io())
                .blockingFirst();
    }
}
