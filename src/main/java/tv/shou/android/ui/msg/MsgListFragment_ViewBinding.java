/*
 * Binds the message list layout's views into MsgListFragment's fields and clears them again, on
 * top of the bindings its superclass makes. The constructor calls super first, so the inherited
 * fields are bound before these ten. unbind clears these ten before calling super.unbind, so
 * teardown runs in reverse order. Each lookup fails at construction if the view is absent or has
 * another type, so the layout must contain every id used here.
 */
package tv.shou.android.ui.msg;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.base.BaseListFragment_ViewBinding;
import tv.shou.android.widget.gift.DonateView;
import tv.shou.android.widget.gift.FlipFrameLayout;
import tv.shou.android.widget.gift.PresentLayout;

public class MsgListFragment_ViewBinding extends BaseListFragment_ViewBinding {
    /**
     * Set only between construction and unbind and null afterwards, which is how a repeated unbind
     * is detected.
     */
    private MsgListFragment target;

    public MsgListFragment_ViewBinding(MsgListFragment target, View source) {
        super(target, source);
        this.target = target;
        target.mPresentLayout = Utils.findRequiredViewAsType(source, R.id.presentLayout, "field 'mPresentLayout'", PresentLayout.class);
        target.mFlipLayout = Utils.findRequiredViewAsType(source, R.id.flipLayout, "field 'mFlipLayout'", FlipFrameLayout.class);
        target.mSendText = Utils.findRequiredViewAsType(source, R.id.msg_text, "field 'mSendText'", EditText.class);
        target.mSendBtn = Utils.findRequiredViewAsType(source, R.id.send_btn, "field 'mSendBtn'", ImageButton.class);
        target.mSendLikeBtn = Utils.findRequiredViewAsType(source, R.id.send_like_btn, "field 'mSendLikeBtn'", ImageButton.class);
        target.mLikeProgress = Utils.findRequiredViewAsType(source, R.id.like_progress, "field 'mLikeProgress'", ProgressBar.class);
        target.mMoneyBtn = Utils.findRequiredViewAsType(source, R.id.money_btn, "field 'mMoneyBtn'", ImageButton.class);
        target.mDonateView = Utils.findRequiredViewAsType(source, R.id.donate_view, "field 'mDonateView'", DonateView.class);
        target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'mLoading'", FrameLayout.class);
        target.mBottomPanel = Utils.findRequiredViewAsType(source, R.id.bottom_panel, "field 'mBottomPanel'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        MsgListFragment target = this.target;
        // Reading target and nulling it at once makes unbind single-use; a second call throws here
        // instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPresentLayout = null;
        target.mFlipLayout = null;
        target.mSendText = null;
        target.mSendBtn = null;
        target.mSendLikeBtn = null;
        target.mLikeProgress = null;
        target.mMoneyBtn = null;
        target.mDonateView = null;
        target.mLoading = null;
        target.mBottomPanel = null;

        // Runs last, so the superclass clears its own fields only after these ten are nulled.
        super.unbind();
    }
}
