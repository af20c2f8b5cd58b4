package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import tv.shou.android.api.model.Role;
import tv.shou.android.api.model.User;

/**
 * Role APIs. {id} is the broadcaster whose room the role belongs to, and every call returns the
 * user the role is about, with its role field set.
 */
public interface IRoleAPI {

    @POST("/users/{id}/roles")
    Observable<User> create(@Path("id") String user_id, @Body Role role);

    @DELETE("/users/{id}/roles/{user_id}")
    Observable<User> delete(@Path("id") String user_id, @Path("user_id") String other_user_id);

    @GET("/users/{id}/roles/{user_id}")
    Observable<User> show(@Path("id") String owner_id, @Path("user_id") String user_id);
}
