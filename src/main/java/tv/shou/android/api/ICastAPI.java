/*
 * Declares the cast endpoints wrapped by CastAPI. All methods except update return Observables, so
 * update is the one CastAPI has to enqueue with a callback. Several paths use a single slot,
 * cast_id_or_token, that accepts either a cast id or a token.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import java.util.List;

import tv.shou.android.api.model.Audience;
import tv.shou.android.api.model.Cash;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Report;
import tv.shou.android.api.model.ShouCashConsume;

public interface ICastAPI {

    /**
     * delete and unlike both use DELETE.
     */
    @DELETE("/casts/{id}")
    Observable<Cast> delete(@Path("id") String cast_id);

    @GET("/casts")
    Observable<List<Cast>> casts();

    @GET("/apps/{app_id}/casts")
    Observable<List<Cast>> listForApp(@Path("app_id") String application_id);

    @GET("/casts/{id}")
    Observable<Cast> show(@Path("id") String cast_id);

    /**
     * like and likeCast declare the same PUT path; the untyped body is filled by callers with an
     * empty string.
     */
    @PUT("/casts/{cast_id_or_token}/like")
    Observable<Cast> like(@Path("cast_id_or_token") String cast_id_or_token,
            @Body Object body);

    @DELETE("/casts/{cast_id_or_token}/like")
    Observable<Cast> unlike(
            @Path("cast_id_or_token") String cast_id_or_token);

    @PUT("/casts/{cast_id_or_token}/like")
    Observable<Cast> likeCast(@Path("cast_id_or_token") String cast_id_or_token,
            @Body Object body);

    /**
     * Uses a separate "/unlike" path rather than DELETE on "/like".
     */
    @PUT("/casts/{cast_id_or_token}/unlike")
    Observable<Cast> unlikeCast(
            @Path("cast_id_or_token") String cast_id_or_token);

    @PUT("/casts/{cast_id}/report")
    Observable<String> report(@Path("cast_id") String cast_id,
            @Body Report report);

    /**
     * The parameter named cast_token fills the {cast_id} slot.
     */
    @GET("/casts/{cast_id}/audience")
    Observable<Audience> audience(@Path("cast_id") String cast_token);

    /**
     * PUT to the cast's "/coins" sub-path with a Cash body.
     */
    @PUT("/casts/{cast_id_or_token}/coins")
    Observable<ShouCashConsume> cash(
            @Path("cast_id_or_token") String cast_id_or_token,
            @Body Cash cash);

    /**
     * Returns Call<Void> instead of Observable, so callers must start it themselves, as
     * updateCastTitle does with a callback.
     */
    @PATCH("/casts/{cast_id_or_token}")
    Call<Void> update(
            @Path("cast_id_or_token") String castIdOrToken,
            @Body Cast cast);

    /**
     * PUT with no body; the response is parsed as a String.
     */
    @PUT("/casts/{cast_id}/share")
    Observable<String> share(@Path("cast_id") String cast_id);
}
