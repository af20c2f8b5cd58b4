/*
 * Exposes the app list, single apps, a user's apps, the influx list, likes, explore and per-app
 * users from IAppAPI as Observables that deliver on the Android main thread. The constructor
 * builds the IAppAPI client once from the inherited getInstance(), and each method forwards one
 * call and adds scheduling.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Explore;
import tv.shou.android.api.model.User;

/**
 * Wraps IAppAPI with the same subscribeOn(...).observeOn(...) chain as the other API classes.
 */
public class AppAPI extends ShouAPI {
    private final IAppAPI mAppAPI;

    public AppAPI() {
        // Each AppAPI instance creates its own client from the shared instance returned by
        // getInstance().
        mAppAPI = getInstance().create(IAppAPI.class);
    }

    public Observable<List<App>> getApps() {
        // GET "/apps" with no paging parameters, so the whole list comes back in one response.
        return mAppAPI.apps().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<App> show(String id) {
        return mAppAPI.show(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<App>> getUserApps(String userId) {
        // userId fills the {id} of "/users/{id}/apps".
        return mAppAPI.getUserApps(userId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<App>> getInfluxApps(String id) {
        // Forwards to the interface method influx, GET "/apps/{id}/influx".
        return mAppAPI.influx(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<App> like(String id) {
        // A PATCH with no body; the response is the updated App.
        return mAppAPI.like(id).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Explore> explore() {
        // No parameters; answered with a single Explore object.
        return mAppAPI.explore()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike every other method here, this uses Schedulers.computation() instead of io(). It fetches
     * "/apps/{id}/users".
     */
    public Observable<List<User>> recommendation(String appId) {
        return mAppAPI.recommendation(appId).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
