/*
 * Feeds a RecyclerView with comments in two sections: an optional block of hot comments, then the
 * regular comments. getComment, getHeaderId and getItemCount all map positions using the hot
 * list's size. Data arrives through setComments, setHotComments, addComment and appendComments,
 * and each bind fills a CommentViewHolder. The AdapterCallback methods give each row a section id
 * and build its header. A like tap updates the comment's count and flag locally, tells the
 * LikeListener, and copies the new state to the matching comment in the other section. When both
 * lists are empty, one hidden row is shown.
 */
package tv.shou.android.ui.moment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Comment;
import tv.shou.android.api.model.User;
import tv.shou.android.widget.header.AdapterCallback;

public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> implements AdapterCallback<HeaderViewHolder> {
    /**
     * Regular comments, shown after any hot comments; null until they are set or first added.
     */
    private List<Comment> comments;
    /**
     * Hot comments, shown first; when this is null the regular list starts at position zero.
     */
    private List<Comment> hotComments;
    private final Activity activity;
    /**
     * Passed to each content view's setHost on bind.
     */
    private String source;
    private LikeListener likeListener;
    private AvatarClickListener avatarClickListener;
    private final UserAPI userApi = new UserAPI();

    public CommentAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. A
     * null list keeps the current one, but source is updated either way, and no refresh is
     * triggered.
     */
    public void setComments(List<Comment> comments, String source){
        this.source = source;
        if (comments != null){
            this.comments = new ArrayList<>(comments);
        }
    }

    /**
     * Keeps the passed list itself rather than a copy, and ignores null.
     */
    public void setHotComments(List<Comment> hotComments){
        if (hotComments != null){
            this.hotComments = hotComments;
        }
    }

    public void clear(){
        this.comments = null;
        this.hotComments = null;
    }

    public void addComment(Comment comment){
        if (this.comments == null){
            this.comments = new ArrayList<>();
        }

        // New comments go to the top of the regular section, which starts after the hot comments.
        this.comments.add(0, comment);
        notifyDataSetChanged();
    }

    public void appendComments(List<Comment> comments){
        if (comments == null || comments.size() == 0){
            return;
        }

        if (this.comments == null){
            this.comments = new ArrayList<>();
        }

        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    /**
     * True only when both lists are null or empty; getItemCount and onBindViewHolder use it to
     * show one hidden placeholder row.
     */
    private boolean isEmpty(){
        if ((this.comments == null || this.comments.size() <= 0) &&
                (this.hotComments == null || this.hotComments.size() <= 0)) {
            return true;
        }

        return false;
    }

    public void setLikeListener(LikeListener likeListener) {
        this.likeListener = likeListener;
    }

    public void setAvatarClickListener(AvatarClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, final int position) {
        // This binds the placeholder row that getItemCount reports and hides it, since it has no
        // comment.
        if (isEmpty()){
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        final Comment comment = getComment(position);
        holder.content.setText(comment.content);
        holder.content.setHost(activity, null, 1, source, null);
        holder.userName.setText(comment.user.display_name);
        holder.avatar.setImageURI(comment.user.avatar.small_url);
        if (avatarClickListener != null){
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avatarClickListener.onAvatarClick(comment.user);
                }
            });
        }

        // The user's own comments get no like control, so the click listener is only set on other
        // people's comments.
        if (userApi.isMe(comment.user_id)){
            holder.likeIcon.setVisibility(View.GONE);
            holder.likeCount.setVisibility(View.GONE);
        } else {
            holder.likeIcon.setVisibility(View.VISIBLE);
            holder.likeCount.setVisibility(View.VISIBLE);
            // A count of zero is shown as blank text rather than "0".
            holder.likeCount.setText(comment.likes_count == 0 ? "" : String.valueOf(comment.likes_count));
            holder.likeIcon.setImageResource(comment.is_liked_by ? R.drawable.ic_comment_like : R.drawable.ic_comment_unlike);

            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (likeListener != null){
                        likeListener.onLikeClick(comment);
                    }

                    // Example: a liked comment with 5 likes becomes unliked with 4, and an unliked
                    // comment with 0 becomes liked with 1. The count is never taken below zero.
                    if (comment.is_liked_by){
                        if (comment.likes_count > 0) {
                            comment.likes_count--;
                        }
                    } else {
                        comment.likes_count++;
                    }

                    comment.is_liked_by = !comment.is_liked_by;
                    // Uses the position captured when this row was bound.
                    notifyItemChanged(position);

                    // The same comment may be shown in both sections; keep the other copy in sync.
                    if (hotComments != null){
                        // Header id 1 means the tapped row is a regular comment, so the copy to
                        // update is in the hot list, whose index is also its adapter position.
                        if (getHeaderId(position) == 1){
                            int pos = hotComments.indexOf(comment);
                            if (pos != -1){
                                Comment c = hotComments.get(pos);
                                c.likes_count = comment.likes_count;
                                c.is_liked_by = comment.is_liked_by;
                                notifyItemChanged(pos);
                            }
                        } else {
                            // The regular-list index is offset by the hot list's size to get the
                            // adapter position: index 1 with 2 hot comments is position 3. Both
                            // branches match with List.indexOf, so they depend on Comment's
                            // equals.
                            int pos = comments.indexOf(comment);
                            if (pos != -1){
                                Comment c = comments.get(pos);
                                c.likes_count = comment.likes_count;
                                c.is_liked_by = comment.is_liked_by;
                                notifyItemChanged(pos + hotComments.size());
                            }
                        }
                    }
                }
            });
        }
    }

    // 0 for the hot comments section, 1 for the regular comments.
    @Override
    public long getHeaderId(int position) {
        // Example with 2 hot comments: positions 0 and 1 get 0, and position 2 onward gets 1. With
        // no hot list, every position gets 1.
        if (hotComments == null || position >= hotComments.size()){
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_home_comment_header, parent, false));
    }

    @Override
    public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        holder.title.setText(getHeaderId(position) == 0 ? R.string.home_hot_comment : R.string.home_comment);
    }

    @Override
    public int getItemCount() {
        // Example: 2 hot and 3 regular comments give 5.
        int count = 0;
        if (this.comments != null){
            count += this.comments.size();
        }

        if (this.hotComments != null){
            count += this.hotComments.size();
        }

        // The placeholder keeps the count at one when there is nothing to show.
        if (isEmpty()){
            count = 1;
        }
        return count;
    }

    /**
     * Positions below the hot list's size index the hot list, and the rest are shifted down by
     * that size into the regular list. So position 3 with 2 hot comments returns comments.get(1).
     */
    private Comment getComment(int position){
        if (this.hotComments != null){
            if (position < this.hotComments.size()){
                return this.hotComments.get(position);
            } else {
                return this.comments.get(position - this.hotComments.size());
            }
        } else {
            return this.comments.get(position);
        }
    }

    public interface LikeListener{
        void onLikeClick(Comment comment);
    }

    public interface AvatarClickListener{
        void onAvatarClick(User user);
    }
}
