/*
 * Binds the BaseListFragment view fields from an inflated layout and clears them later. The
 * constructor assigns each field by id from source. Only the list view is a required lookup, so a
 * layout without it fails at bind time. Every other view is optional and may be left null, which
 * is why the fragment null-checks them. unbind nulls all seven fields and drops the target. A
 * second call throws IllegalStateException.
 */
package tv.shou.android.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class BaseListFragment_ViewBinding implements Unbinder {
  private BaseListFragment target;

  public BaseListFragment_ViewBinding(BaseListFragment target, View source) {
    this.target = target;

    target.mProgressContainer = Utils.findOptionalViewAsType(source, R.id.progress_container, "field 'mProgressContainer'", LinearLayout.class);
    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", AbsListView.class);
    target.mEmptyView = Utils.findOptionalViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
    target.mContentContainer = Utils.findOptionalViewAsType(source, R.id.content_container, "field 'mContentContainer'", FrameLayout.class);
    target.mErrorView = Utils.findOptionalViewAsType(source, R.id.error_text, "field 'mErrorView'", TextView.class);
    target.mRetryView = Utils.findOptionalViewAsType(source, R.id.retry_btn, "field 'mRetryView'", TextView.class);
    target.mErrorContainer = Utils.findOptionalViewAsType(source, R.id.error_container, "field 'mErrorContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BaseListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressContainer = null;
    target.mListView = null;
    target.mEmptyView = null;
    target.mContentContainer = null;
    target.mErrorView = null;
    target.mRetryView = null;
    target.mErrorContainer = null;
  }
}
