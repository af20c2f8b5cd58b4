/*
 * Declares the app endpoints wrapped by AppAPI; every method returns an Observable, and ids are
 * placed in the path through @Path("id").
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.Path;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.Explore;
import tv.shou.android.api.model.User;

/**
 * Read calls use GET, and only like uses PATCH.
 */
public interface IAppAPI {

    @GET("/apps")
    Observable<List<App>> apps();

    @GET("/apps/{id}")
    Observable<App> show(@Path("id") String id);

    @GET("/users/{id}/apps")
    Observable<List<App>> getUserApps(@Path("id") String id);

    @GET("/apps/{id}/influx")
    Observable<List<App>> influx(@Path("id") String id);

    @PATCH("/apps/{id}/like")
    Observable<App> like(@Path("id") String id);

    /**
     * Per-app users are read from the app's "/users" sub-path.
     */
    @GET("/apps/{id}/users")
    Observable<List<User>> recommendation(@Path("id") String id);

    @GET("/explore")
    Observable<Explore> explore();
}
