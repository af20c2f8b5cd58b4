package tv.shou.android.api;

import f.c.a_2;
import f.c.f_2;
import f.c.o;
import f.c.p;
import f.c.s;
import f.c.u;
import f.m;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.Content;
import tv.shou.android.api.model.Moment;
import tv.shou.android.api.model.Snippet;

public interface IHomeAPI {

    /**
     * Receives HomeAPI's options map with keys per and next. Omitted keys are not sent.
     */
    @f_2(a = "/home/following")
    io.a.f_2<m<List<Snippet>>> getSnippet(@u Map<String, String> options);

    @f_2(a = "/home/trending")
    io.a.f_2<m<List<Snippet>>> getTrending();

    @f_2(a = "/home/explore")
    io.a.f_2<m<List<Snippet>>> getExplore(@u Map<String, String> options);

    @f_2(a = "/home/recommendation")
    io.a.f_2<List<Moment>> getRecommendation(@u Map<String, String> options);

    @f_2(a = "/home/moments/explore")
    io.a.f_2<m<ArrayList<Moment>>> getMoment(@u Map<String, String> options);

    /**
     * Options carry per and last.
     */
    @f_2(a = "/moments/{id}/comments")
    io.a.f_2<List<Comment>> getComments(@s(a = "id") String momentId,
            @u Map<String, String> options);

    @f_2(a = "/moments/{id}/top_comments")
    io.a.f_2<List<Comment>> getTopComments(@s(a = "id") String momentId);

    /**
     * The body parameter is named cast_id but holds the comment Content.
     */
    @o(a = "/moments/{id}/comments")
    io.a.f_2<Comment> postComments(@s(a = "id") String momentId,
            @a_2 Content cast_id);

    /**
     * Despite the parameter name momentId, the {id} here is a comment id, and the body is a
     * String.
     */
    @o(a = "/comments/{id}/like")
    io.a.f_2<Comment> likeComment(@s(a = "id") String momentId,
            @a_2 String object);

    @p(a = "/comments/{id}/unlike")
    io.a.f_2<Comment> unlikeComment(@s(a = "id") String momentId);
}
