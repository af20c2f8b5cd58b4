package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

import tv.shou.android.api.model.Server;

/**
 * Live server APIs
 */
public interface IServerAPI {

    /**
     * region names where the server should be; "auto" lets the server choose.
     */
    @GET("/servers/{region}")
    Observable<Server> address(@Path("region") String region);
}
