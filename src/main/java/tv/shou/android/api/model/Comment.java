/*
 * Comment data model whose identity is only its id. equals and hashCode agree: two comments with
 * the same id, including both ids null, are equal, and a null id hashes to 0.
 */
package tv.shou.android.api.model;

import android.text.TextUtils;

public class Comment {

    public String id;
    public String moment_id;
    public String user_id;
    public int likes_count;
    public boolean is_liked_by;
    public String content;
    public String created_at;

    public User user;

    @Override
    public boolean equals(Object obj) {
        // Other fields such as content or likes_count are ignored, so an edited copy still matches
        // the original in sets and lists.
        return obj != null && obj instanceof Comment && TextUtils.equals(id, ((Comment) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
