/*
 * Binds the views of a video player fragment's layout into that fragment's fields, then clears
 * them again. The constructor looks up each view by id under the given root and assigns it, cast
 * to a widget class where the field needs one. unbind then nulls the same fields and drops the
 * fragment reference, and it may run only once per binding.
 */
package tv.shou.android.ui.profile;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tv.shou.android.R;

public class VideoPlayerFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; null marks a binding that has already been
     * released.
     */
    private VideoPlayerFragment target;

    public VideoPlayerFragment_ViewBinding(VideoPlayerFragment target, View source) {
        this.target = target;

        // Each required lookup throws an exception naming the quoted field when the id is not
        // found under source. A layout missing any of these views therefore stops binding at that
        // line rather than leaving a null field.
        target.mTextureView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mTextureView'", TextureView.class);
        target.mWholePanel = Utils.findRequiredView(source, R.id.panel, "field 'mWholePanel'");
        target.mControllers = Utils.findRequiredView(source, R.id.controllers, "field 'mControllers'");
        target.mInfoPanel = Utils.findRequiredView(source, R.id.info_panel, "field 'mInfoPanel'");
        target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
        target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'mSeekBar'", SeekBar.class);
        target.mStartText = Utils.findRequiredViewAsType(source, R.id.start_text, "field 'mStartText'", TextView.class);
        target.mEndText = Utils.findRequiredViewAsType(source, R.id.end_text, "field 'mEndText'", TextView.class);
        target.mBottomText = Utils.findRequiredViewAsType(source, R.id.bottom_text, "field 'mBottomText'", TextView.class);
        target.mRePlay = Utils.findRequiredViewAsType(source, R.id.play_replay, "field 'mRePlay'", ImageView.class);
        target.mErrorText = Utils.findRequiredViewAsType(source, R.id.error, "field 'mErrorText'", TextView.class);
        target.mLiveView = Utils.findRequiredViewAsType(source, R.id.live, "field 'mLiveView'", TextView.class);
        target.mRotateView = Utils.findRequiredViewAsType(source, R.id.rotate, "field 'mRotateView'", ImageView.class);
        target.mInfoView = Utils.findRequiredViewAsType(source, R.id.info, "field 'mInfoView'", ImageView.class);
        target.mCloseView = Utils.findRequiredViewAsType(source, R.id.close, "field 'mCloseView'", ImageView.class);
        target.mThumbnailView =  Utils.findRequiredViewAsType(source, R.id.video_thumbnail, "field 'mThumbnailView'", SimpleDraweeView.class);
        target.mDirectMsg =  Utils.findRequiredViewAsType(source,R.id.direct_msg, "field 'mDirectMsg'", ImageView.class);
    }

    @Override
    public void unbind() {
        VideoPlayerFragment target = this.target;
        // A second call to unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field assigned in the constructor is nulled here. A view binding added there must
        // also be cleared here, or the fragment keeps holding that view after unbinding.
        target.mTextureView = null;
        target.mWholePanel = null;
        target.mControllers = null;
        target.mInfoPanel = null;
        target.mLoading = null;
        target.mSeekBar = null;
        target.mStartText = null;
        target.mEndText = null;
        target.mBottomText = null;
        target.mRePlay = null;
        target.mErrorText = null;
        target.mLiveView = null;
        target.mRotateView = null;
        target.mInfoView = null;
        target.mCloseView = null;
        target.mThumbnailView = null;
        target.mDirectMsg = null;
    }
}
