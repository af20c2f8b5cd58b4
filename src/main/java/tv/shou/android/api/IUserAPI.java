/*
 * Declares the user endpoints for Retrofit: profiles, casts, users of an app, follow lists with
 * and without paging, gems, following and unfollowing, friends and chat messages. Most calls
 * return an RxJava Observable. showUser returns a Call, and the paged lists return the whole
 * Response.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Gem;
import tv.shou.android.api.model.Msg;
import tv.shou.android.api.model.User;

/**
 * User APIs
 */
public interface IUserAPI {

    @GET("/users/{id}")
    Observable<User> show(@Path("id") String user_id);

    /**
     * Same path as show, but returns Call, so UserAPI starts it with a callback.
     */
    @GET("/users/{id}")
    Call<User> showUser(@Path("id") String user_id);

    @GET("/users/{id}/casts")
    Observable<List<Cast>> casts(@Path("id") String user_id);

    @GET("/apps/{app_id}/users")
    Observable<List<User>> listForApp(@Path("app_id") String app_name);

    /**
     * Options carry per and next; the whole Response is returned so callers can read the paging
     * headers.
     */
    @GET("/users/{id}/following")
    Observable<Response<List<User>>> following(@Path("id") String user_id,
            @QueryMap Map<String, String> options);

    /**
     * Pages like following, with the same per and next options, and keeps the Response for its
     * headers.
     */
    @GET("/users/{id}/followers")
    Observable<Response<List<User>>> followers(@Path("id") String user_id,
            @QueryMap Map<String, String> options);

    @GET("/users/{id}/top_followers")
    Observable<List<User>> top_followers(@Path("id") String user_id);

    @GET("/users/{id}/haters")
    Observable<List<User>> haters(@Path("id") String user_id);

    @GET("/users/{id}/moderators")
    Observable<List<User>> moderators(@Path("id") String user_id);

    /**
     * type is "casts" or "moments", and id is that cast's or moment's id.
     */
    @POST("/{type}/{id}/gems")
    Observable<User> gems(@Path("id") String id, @Path("type") String type,
            @Body Gem[] gems);

    /**
     * Follow and unfollow share one path: PUT with the caller's body follows, DELETE without a
     * body unfollows, and both return the user.
     */
    @PUT("/users/{id}/follow")
    Observable<User> follow(@Path("id") String user_id, @Body Object body);

    @DELETE("/users/{id}/follow")
    Observable<User> unfollow(@Path("id") String user_id);

    /**
     * Two overloads of one path: this one takes paging options and keeps the Response for its
     * headers; the one below takes none and returns only the list.
     */
    @GET("/account/friends")
    Observable<Response<List<User>>> friends(@QueryMap Map<String, String> options);

    @GET("/account/friends")
    Observable<List<User>> friends();

    @GET("/account/find_friends")
    Observable<List<User>> findFriends();

    @POST("/chats/{chat_token}/messages")
    Observable<Object> chat(@Path("chat_token") String chat_token, @Body Msg msg);
}
