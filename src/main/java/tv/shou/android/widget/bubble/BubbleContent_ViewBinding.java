/*
 * Connects BubbleContent's view fields to the inflated layout by id and routes taps on the root
 * view to onEmptyAreaClick. unbind reverses this by nulling every field and removing the listener,
 * and it may run only once.
 */
package tv.shou.android.widget.bubble;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

/**
 * Binding for {@link BubbleContent}
 */
public class BubbleContent_ViewBinding implements Unbinder {

    /**
     * Target of the bindings; nulling it in unbind marks the bindings as cleared.
     */
    private BubbleContent content;
    /**
     * Kept only so that unbind can detach the click listener from the root view.
     */
    private View rootView;

    public BubbleContent_ViewBinding(final BubbleContent content, View root) {
        this.content = content;
        // Each lookup throws if its id is missing or the view has the wrong type, and the message
        // names the field.
        content.mRecyclerView= Utils.findRequiredViewAsType(root, R.id.recyclerView, "field 'mRecyclerView'",
                RecyclerView.class);
        content.mSendText = Utils.findRequiredViewAsType(root, R.id.msg_text, "field 'mSendText'", EditText.class);
        content.mSendBtn = Utils.findRequiredViewAsType(root, R.id.send_btn, "field 'mSendBtn'", ImageButton.class);
        content.mProgressContainer = Utils.findRequiredView(root, R.id.progress_container, "field 'mProgressContainer'");
        content.mViewsTv = Utils.findRequiredViewAsType(root, R.id.views, "field 'mViewsTv'", TextView.class);
        content.mLikesTv = Utils.findRequiredViewAsType(root, R.id.likes, "field 'mLikesTv'", TextView.class);
        content.mTimeView = Utils.findRequiredViewAsType(root, R.id.time, "field 'mTimeView'", Chronometer.class);
        content.mBottomLayout = Utils.findRequiredView(root, R.id.bottom_layout, "field 'mBottomLayout'");
        content.mToolBar = Utils.findRequiredViewAsType(root, R.id.header, "field 'mToolBar'", Toolbar.class);

        // The root view is not stored on content; it is looked up only to receive the empty-area
        // click.
        rootView = Utils.findRequiredView(root, R.id.root, "method 'onEmptyAreaClick'");
        // Debounced, so a second tap arriving before the first has been handled is dropped.
        rootView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                content.onEmptyAreaClick();
            }
        });
    }

    @Override
    public void unbind() {
        BubbleContent content = this.content;
        // Calling unbind twice throws instead of repeating the cleanup.
        if (content == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.content = null;

        content.mRecyclerView = null;
        content.mSendText = null;
        content.mSendBtn = null;
        content.mProgressContainer = null;
        content.mViewsTv = null;
        content.mLikesTv = null;
        content.mTimeView = null;
        content.mBottomLayout = null;
        content.mToolBar = null;

        // Detaches the listener so the view no longer calls into content.
        rootView.setOnClickListener(null);
        rootView = null;
    }
}
