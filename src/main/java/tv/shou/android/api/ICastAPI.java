package tv.shou.android.api;

import f.c.a_2;
import f.c.b_2;
import f.c.f_2;
import f.c.n;
import f.c.p;
import f.c.s;

import java.util.List;

import tv.shou.android.api.model.Audience;
import tv.shou.android.api.model.Cash;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.Report;
import tv.shou.android.api.model.ShouCashConsume;

public interface ICastAPI {

    /**
     * delete and unlike both use b_2.
     */
    @b_2(a = "/casts/{id}")
    io.a.f_2<Cast> delete(@s(a = "id") String cast_id);

    @f_2(a = "/casts")
    io.a.f_2<List<Cast>> casts();

    @f_2(a = "/apps/{app_id}/casts")
    io.a.f_2<List<Cast>> listForApp(@s(a = "app_id") String application_id);

    @f_2(a = "/casts/{id}")
    io.a.f_2<Cast> show(@s(a = "id") String cast_id);

    /**
     * like and likeCast declare the same annotation and path, so they send identical requests.
     */
    @p(a = "/casts/{cast_id_or_token}/like")
    io.a.f_2<Cast> like(@s(a = "cast_id_or_token") String cast_id_or_token,
            @a_2 Object body);

    @b_2(a = "/casts/{cast_id_or_token}/like")
    io.a.f_2<Cast> unlike(
            @s(a = "cast_id_or_token") String cast_id_or_token);

    @p(a = "/casts/{cast_id_or_token}/like")
    io.a.f_2<Cast> likeCast(@s(a = "cast_id_or_token") String cast_id_or_token,
            @a_2 Object body);

    /**
     * Uses a separate "/unlike" path rather than b_2 on "/like".
     */
    @p(a = "/casts/{cast_id_or_token}/unlike")
    io.a.f_2<Cast> unlikeCast(
            @s(a = "cast_id_or_token") String cast_id_or_token);

    @p(a = "/casts/{cast_id}/report")
    io.a.f_2<String> report(@s(a = "cast_id") String cast_id,
            @a_2 Report report);

    /**
     * The cast_token argument fills the {cast_id} segment.
     */
    @f_2(a = "/casts/{cast_id}/audience")
    io.a.f_2<Audience> audience(@s(a = "cast_id") String cast_token);

    @p(a = "/casts/{cast_id_or_token}/coins")
    io.a.f_2<ShouCashConsume> cash(
            @s(a = "cast_id_or_token") String cast_id_or_token,
            @a_2 Cash cash);

    /**
     * Returns f.b_2<Void> instead of io.a.f_2, so callers must start it themselves, as
     * updateCastTitle does with a callback.
     */
    @n(a = "/casts/{cast_id_or_token}")
    f.b_2<Void> update(
            @s(a = "cast_id_or_token") String castIdOrToken,
            @a_2 Cast cast);

    @p(a = "/casts/{cast_id}/share")
    io.a.f_2<String> share(@s(a = "cast_id") String cast_id);
}
