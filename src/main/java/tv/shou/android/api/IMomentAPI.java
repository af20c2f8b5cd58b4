/*
 * Declares the moment endpoints for Retrofit: reading one moment or a user's paged list, sharing,
 * liking and unliking, deleting and reporting. MomentAPI wraps each call and builds the paging
 * options.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Report;

/**
 * Moment APIs
 */
public interface IMomentAPI {

    @GET("/moments/{id}")
    Observable<Moment> show(@Path("id") String moment_id);

    /**
     * Options carry per, last and include.
     */
    @GET("/users/{id}/moments")
    Observable<List<Moment>> moments(@Path("id") String user_id,
            @QueryMap Map<String, String> options);

    @PUT("/moments/{id}/share")
    Observable<String> share(@Path("id") String moment_id);

    /**
     * Like and unlike share one path and differ only by method: PUT with a body to like, DELETE
     * without one to unlike.
     */
    @PUT("/moments/{id}/like")
    Observable<Moment> like(@Path("id") String moment_id, @Body Object body);

    @DELETE("/moments/{id}/like")
    Observable<Moment> unlike(@Path("id") String moment_id);

    @DELETE("/moments/{id}")
    Observable<Moment> delete(@Path("id") String moment_id);

    @PUT("/moments/{id}/report")
    Observable<String> report(@Path("id") String moment_id, @Body Report report);
}
