package tv.shou.android.api;

import f.c.f_2;
import f.c.n;
import f.c.s;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Explore;
import tv.shou.android.api.model.User;

/**
 * Read calls use f_2, and only like uses n.
 */
public interface IAppAPI {

    @f_2(a = "/apps")
    io.a.f_2<List<App>> apps();

    @f_2(a = "/apps/{id}")
    io.a.f_2<App> show(@s(a = "id") String id);

    @f_2(a = "/users/{id}/apps")
    io.a.f_2<List<App>> getUserApps(@s(a = "id") String id);

    @f_2(a = "/apps/{id}/influx")
    io.a.f_2<List<App>> influx(@s(a = "id") String id);

    /**
     * Like goes to "/apps/{id}/like" with no body.
     */
    @n(a = "/apps/{id}/like")
    io.a.f_2<App> like(@s(a = "id") String id);

    /**
     * Returns users for an app; AppAPI exposes it as recommendation.
     */
    @f_2(a = "/apps/{id}/users")
    io.a.f_2<List<User>> recommendation(@s(a = "id") String id);

    @f_2(a = "/explore")
    io.a.f_2<Explore> explore();
}
