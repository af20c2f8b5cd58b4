/*
 * Holds the views of one comment row, looked up once by id from the inflated item layout so that
 * CommentAdapter can fill them on each bind.
 */
package tv.shou.android.ui.moment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;
import tv.shou.android.widget.LinkTextView;

class CommentViewHolder extends RecyclerView.ViewHolder {
    LinkTextView content;
    TextView userName;
    SimpleDraweeView avatar;
    /**
     * The tap target for liking; CommentAdapter hides likeIcon and likeCount for the user's own
     * comments.
     */
    View likeLayout;
    TextView likeCount;
    ImageView likeIcon;

    public CommentViewHolder(View itemView) {
        super(itemView);

        this.content = (LinkTextView) itemView.findViewById(R.id.tv_text);
        this.userName = (TextView) itemView.findViewById(R.id.tv_user);
        this.avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
        this.likeCount = (TextView) itemView.findViewById(R.id.likeTv);
        this.likeIcon = (ImageView) itemView.findViewById(R.id.likeIv);
        this.likeLayout = itemView.findViewById(R.id.like_layout);
    }
}
