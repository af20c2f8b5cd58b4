/*
 * Declares the home feed and moment comment endpoints wrapped by HomeAPI. @QueryMap turns each map
 * entry into a query parameter, so the paging keys per, next and last come entirely from HomeAPI.
 * Feed endpoints typed Response<...> expose status and headers; the others return only the parsed
 * body.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Content;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Snippet;

public interface IHomeAPI {

    @GET("/home/following")
    Observable<Response<List<Snippet>>> getSnippet(@QueryMap Map<String, String> options);

    @GET("/home/trending")
    Observable<Response<List<Snippet>>> getTrending();

    @GET("/home/explore")
    Observable<Response<List<Snippet>>> getExplore(@QueryMap Map<String, String> options);

    @GET("/home/recommendation")
    Observable<List<Moment>> getRecommendation(@QueryMap Map<String, String> options);

    @GET("/home/moments/explore")
    Observable<Response<ArrayList<Moment>>> getMoment(@QueryMap Map<String, String> options);

    @GET("/moments/{id}/comments")
    Observable<List<Comment>> getComments(@Path("id") String momentId,
            @QueryMap Map<String, String> options);

    @GET("/moments/{id}/top_comments")
    Observable<List<Comment>> getTopComments(@Path("id") String momentId);

    @POST("/moments/{id}/comments")
    Observable<Comment> postComments(@Path("id") String momentId,
            @Body Content cast_id);

    /**
     * The parameter named momentId fills the {id} of "/comments/{id}", and the String body is
     * whatever the caller passes.
     */
    @POST("/comments/{id}/like")
    Observable<Comment> likeComment(@Path("id") String momentId,
            @Body String object);

    @PUT("/comments/{id}/unlike")
    Observable<Comment> unlikeComment(@Path("id") String momentId);
}
