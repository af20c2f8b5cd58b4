/*
 * Declares the message endpoints for Retrofit: the inbox, one conversation, sending into it, and
 * sharing a moment or a cast; MessageAPI adds the threading to each Observable.
 */
package tv.shou.android.api;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.List;

import tv.shou.android.api.model.Message;
import tv.shou.android.api.model.ShareCast;
import tv.shou.android.api.model.ShareMoment;

/**
 * Message APIs
 */
public interface IMessageAPI {

    @GET("/messages")
    Observable<List<Message>> messages();

    /**
     * The {id} segment is the other user's id.
     */
    @GET("/conversations/{id}")
    Observable<List<Message>> conversation(@Path("id") String user_id);

    /**
     * Uses the path that conversation reads, with POST instead of GET; the Message goes as the
     * request body.
     */
    @POST("/conversations/{id}")
    Observable<Message> create(@Path("id") String user_id, @Body Message message);

    @POST("/messages/moments")
    Observable<Object> shareMoment(@Body ShareMoment share);

    @POST("/messages/casts")
    Observable<Object> shareCast(@Body ShareCast share);
}
