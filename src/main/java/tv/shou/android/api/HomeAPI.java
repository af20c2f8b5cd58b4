/*
 * Fetches home feeds (following, trending, explore, recommendation, moments) and moment comments
 * through IHomeAPI; the request runs on the io scheduler and results arrive on the Android main
 * thread. Paged methods build a query map holding per=20 and add a cursor only when the caller
 * passes one, so a null cursor requests the first page. The following, trending, explore and
 * moment feeds return the whole Retrofit Response, which exposes the HTTP status and headers along
 * with the body. The cursor for each next page always comes from the caller.
 */
package tv.shou.android.api;

import android.support.v4.util.ArrayMap;

import retrofit2.Response;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Content;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Snippet;

public class HomeAPI extends ShouAPI {
    private final IHomeAPI mHomeAPI;

    public HomeAPI() {
        mHomeAPI = getInstance().create(IHomeAPI.class);
    }

    public Observable<Response<List<Snippet>>> getSnippet(
            String nextCount) {
        // A fresh map is built on each call. Example: getSnippet(null) sends only per=20, and
        // getSnippet("abc") sends per=20 and next=abc.
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (nextCount != null)
            options.put("next", nextCount);
        return mHomeAPI.getSnippet(options).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Takes no options, so neither a page size nor a cursor is sent.
     */
    public Observable<Response<List<Snippet>>> getTrending() {
        return mHomeAPI.getTrending()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response<List<Snippet>>> getExplore(
            String nextCount) {
        // Same query shape as getSnippet, sent to "/home/explore".
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (nextCount != null)
            options.put("next", nextCount);
        return mHomeAPI.getExplore(options).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Moment>> getRecommendation(String sourceId) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        // sourceId is sent under the same "next" key the other feeds use for their cursor.
        if (sourceId != null)
            options.put("next", sourceId);

        // Returns the bare list rather than a Response, so no status or headers reach the caller.
        return mHomeAPI.getRecommendation(options).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response<ArrayList<Moment>>> getMoment(
            String nextPage) {
        // Same paging as the other feeds; the body comes back as an ArrayList inside the Response.
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (nextPage != null)
            options.put("next", nextPage);

        return mHomeAPI.getMoment(options).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Comment>> getComments(String momentId,
            String commentId) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        // Comments page with "last" instead of "next". Example: ("m1", "c9") requests
        // "/moments/m1/comments" with per=20 and last=c9.
        if (commentId != null)
            options.put("last", commentId);

        return mHomeAPI.getComments(momentId, options)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<Comment>> getTopComments(String momentId) {
        // No paging options; all top comments come back in one list.
        return mHomeAPI.getTopComments(momentId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Comment> postComments(String momentId, String text) {
        // The text is wrapped in a Content object that becomes the POST body.
        return mHomeAPI.postComments(momentId, new Content(text))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Comment> likeComment(String commentId) {
        // Sends an empty-string body with the POST to "/comments/{id}/like"; unlikeComment sends a
        // PUT to "/comments/{id}/unlike" with no body.
        return mHomeAPI.likeComment(commentId, "")
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Comment> unlikeComment(String commentId) {
        return mHomeAPI.unlikeComment(commentId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
