/*
 * Binds every DialogListFragment view field from an inflated layout and clears them on unbind. All
 * twelve lookups in the constructor are required, so a layout missing any of these ids fails
 * during binding instead of leaving a field null. Each field except the divider is cast to its
 * declared type. unbind clears all twelve fields and the target reference, and a second call
 * throws IllegalStateException because target is already null.
 */
package tv.shou.android.base;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class DialogListFragment_ViewBinding implements Unbinder {
  private DialogListFragment target;

  public DialogListFragment_ViewBinding(DialogListFragment target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mListView'", AbsListView.class);
    target.mCancelView = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'mCancelView'", Button.class);
    // The field is declared as a plain View, so this lookup takes no type and accepts any view
    // with this id.
    target.mFooterHorizontalDivider = Utils.findRequiredView(source, R.id.horizontalDivider, "field 'mFooterHorizontalDivider'");
    target.mConfirmView = Utils.findRequiredViewAsType(source, R.id.btnConfirm, "field 'mConfirmView'", Button.class);
    target.mFooterContainer = Utils.findRequiredViewAsType(source, R.id.footer, "field 'mFooterContainer'", RelativeLayout.class);
    target.mProgressContainer = Utils.findRequiredViewAsType(source, R.id.progress_container, "field 'mProgressContainer'", LinearLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'mEmptyView'", TextView.class);
    target.mContentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'mContentContainer'", FrameLayout.class);
    target.mErrorView = Utils.findRequiredViewAsType(source, R.id.error_text, "field 'mErrorView'", TextView.class);
    target.mRetryView = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'mRetryView'", TextView.class);
    target.mErrorContainer = Utils.findRequiredViewAsType(source, R.id.error_container, "field 'mErrorContainer'", LinearLayout.class);
    target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleTv'", TextView.class);
  }

  @Override
  public void unbind() {
    DialogListFragment target = this.target;
    // The fragment fields are nulled only on the first call; after that, target is null and this
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mCancelView = null;
    target.mFooterHorizontalDivider = null;
    target.mConfirmView = null;
    target.mFooterContainer = null;
    target.mProgressContainer = null;
    target.mEmptyView = null;
    target.mContentContainer = null;
    target.mErrorView = null;
    target.mRetryView = null;
    target.mErrorContainer = null;
    target.mTitleTv = null;
  }
}
