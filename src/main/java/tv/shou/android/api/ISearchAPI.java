/*
 * Declares the two search endpoints, for users and for apps; each sends the query text as the
 * URL-encoded q parameter.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

import tv.shou.android.api.model.App;
import tv.shou.android.api.model.User;

/**
 * Search APIs
 */
public interface ISearchAPI {

    @GET("/search/users")
    Observable<List<User>> users(@Query("q") String query);

    @GET("/search/apps")
    Observable<List<App>> apps(@Query("q") String query);
}
