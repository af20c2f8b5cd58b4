package tv.shou.android.api;

import io.a.f_2;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Explore;
import tv.shou.android.api.model.User;

/**
 * Wraps IAppAPI with the same b(...).a(...) chain as the other API classes.
 */
public class AppAPI extends ShouAPI {
    private final IAppAPI mAppAPI;

    public AppAPI() {
        mAppAPI = getInstance().a(IAppAPI.class);
    }

    public f_2<List<App>> getApps() {
        return mAppAPI.apps().b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<App> show(String id) {
        return mAppAPI.show(id).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<List<App>> getUserApps(String userId) {
        return mAppAPI.getUserApps(userId).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<List<App>> getInfluxApps(String id) {
        return mAppAPI.influx(id).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<App> like(String id) {
        return mAppAPI.like(id).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<Explore> explore() {
        return mAppAPI.explore()
                .b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * Unlike every other method here, this uses io.a.i.a_2.b() instead of a(). It fetches
     * "/apps/{id}/users".
     */
    public f_2<List<User>> recommendation(String appId) {
        return mAppAPI.recommendation(appId).b(io.a.i.a_2.b())
                .a(io.a.a.b.a_2.a());
    }
}
