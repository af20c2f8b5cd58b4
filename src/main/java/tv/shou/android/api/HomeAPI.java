package tv.shou.android.api;

import android.support.v4.util.ArrayMap;

import f.m;

import io.a.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Content;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Snippet;

/**
 * Builds query maps for the home feeds. Every paged call asks for 20 items, sent as the string
 * "20".
 */
public class HomeAPI extends ShouAPI {
    private final IHomeAPI mHomeAPI;

    public HomeAPI() {
        mHomeAPI = getInstance().a(IHomeAPI.class);
    }

    public f_2<m<List<Snippet>>> getSnippet(
            String nextCount) {
        // ArrayMap is used because the map holds at most two entries.
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        // A null cursor omits "next", which requests the first page.
        if (nextCount != null)
            options.put("next", nextCount);
        return mHomeAPI.getSnippet(options).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<m<List<Snippet>>> getTrending() {
        return mHomeAPI.getTrending()
                .b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<m<List<Snippet>>> getExplore(
            String nextCount) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (nextCount != null)
            options.put("next", nextCount);
        return mHomeAPI.getExplore(options).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * sourceId is sent under "next", the same key the paged feeds use for their cursor. The result
     * is a plain list rather than wrapped in m.
     */
    public f_2<List<Moment>> getRecommendation(String sourceId) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (sourceId != null)
            options.put("next", sourceId);

        return mHomeAPI.getRecommendation(options).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    /**
     * Returns ArrayList inside m, matching IHomeAPI.getMoment's declared type.
     */
    public f_2<m<ArrayList<Moment>>> getMoment(
            String nextPage) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        if (nextPage != null)
            options.put("next", nextPage);

        return mHomeAPI.getMoment(options).b(io.a.i.a_2.a())
                .a(io.a.a.b.a_2.a());
    }

    public f_2<List<Comment>> getComments(String momentId,
            String commentId) {
        Map<String, String> options = new ArrayMap<>();
        options.put("per", "20");
        // Comments page by "last" instead of "next". Pass the previous page's final comment id, or
        // null for the start.
        if (commentId != null)
            options.put("last", commentId);

        return mHomeAPI.getComments(momentId, options)
                .b(io.a.i.a_2.a()).a(io.a.a.b.a_2.a());
    }

    public f_2<List<Comment>> getTopComments(String momentId) {
        return mHomeAPI.getTopComments(momentId)
                .b(io.a.i.a_2.a()).a(io.a.a.b.a_2.a());
    }

    public f_2<Comment> postComments(String momentId, String text) {
        // The text is wrapped in Content because the body must be an object.
        return mHomeAPI.postComments(momentId, new Content(text))
                .b(io.a.i.a_2.a()).a(io.a.a.b.a_2.a());
    }

    public f_2<Comment> likeComment(String commentId) {
        // Sends an empty string as the body, the same way CastAPI.like does.
        return mHomeAPI.likeComment(commentId, "")
                .b(io.a.i.a_2.a()).a(io.a.a.b.a_2.a());
    }

    public f_2<Comment> unlikeComment(String commentId) {
        return mHomeAPI.unlikeComment(commentId)
                .b(io.a.i.a_2.a()).a(io.a.a.b.a_2.a());
    }
}
