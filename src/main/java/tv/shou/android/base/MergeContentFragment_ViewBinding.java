/*
 * Binds MergeContentFragment's view fields by looking up each id in the given root view, and
 * clears them again in unbind. Each lookup uses findRequiredViewAsType, so a missing id or a view
 * of the wrong type makes the constructor throw, with the field named in the message. unbind may
 * run only once; a second call throws IllegalStateException because the target reference is
 * cleared first.
 */
package tv.shou.android.base;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;
import tv.shou.android.widget.MultiSwipeRefreshLayout;
import tv.shou.android.widget.PinnedSectionListView;

public class MergeContentFragment_ViewBinding implements Unbinder {
  private MergeContentFragment target;

  public MergeContentFragment_ViewBinding(MergeContentFragment target, View source) {
    this.target = target;

    // Direct assignment works because this class shares the fragment's package, where these fields
    // are visible.
    target.mProgressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressContainer'", LinearLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", PinnedSectionListView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'", MultiSwipeRefreshLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
    target.mContentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'mContentContainer'", FrameLayout.class);
    target.mErrorView = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'mErrorView'", TextView.class);
    target.mRetryView = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'mRetryView'", TextView.class);
    target.mErrorContainer = Utils.findRequiredViewAsType(source, R.id.error_container, "field 'mErrorContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MergeContentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before nulling the fields makes any repeat call fail at the check above.
    this.target = null;

    target.mProgressContainer = null;
    target.mListView = null;
    target.mSwipeRefreshLayout = null;
    target.mEmptyView = null;
    target.mContentContainer = null;
    target.mErrorView = null;
    target.mRetryView = null;
    target.mErrorContainer = null;
  }
}
