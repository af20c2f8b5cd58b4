/*
 * Binds the cash screen's views onto a ShouCashFragment using Butter Knife helpers. The
 * constructor looks up each required view by id in the source view and stores it in the target's
 * fields, and it hooks the bottom text view so a tap calls the fragment's help(). unbind() clears
 * every field and detaches that click listener. It must be called once, after the constructor; a
 * second call throws.
 */
package tv.shou.android.ui.billing;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tv.shou.android.R;

public class ShouCashFragment_ViewBinding implements Unbinder {
  private ShouCashFragment target;

  /**
   * Kept separately because unbind() nulls the target's field but still has to remove the click
   * listener from this view.
   */
  private View shouCashBottomView;

  public ShouCashFragment_ViewBinding(final ShouCashFragment target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
    target.mCashLoading = Utils.findRequiredView(source, R.id.cash_progress, "field 'mCashLoading'");
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mErrorContainer = Utils.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    target.retryView = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'retryView'", TextView.class);
    target.mClose = Utils.findRequiredView(source, R.id.close, "field 'mClose'");
    target.mNumber = Utils.findRequiredViewAsType(source, R.id.number, "field 'mNumber'", TextView.class);
    // Looked up as a plain View first because the same view is both cast into a field and given a
    // click handler.
    view = Utils.findRequiredView(source, R.id.shoucash_bottom, "field 'mShouCashBottom' and method 'help'");
    target.mShouCashBottom = Utils.castView(view, R.id.shoucash_bottom, "field 'mShouCashBottom'", TextView.class);
    shouCashBottomView = view;
    // A debouncing listener stops rapid repeat taps from each calling help().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.help();
      }
    });
    target.mRetryCashBtn = Utils.findRequiredViewAsType(source, R.id.retry_cash_btn, "field 'mRetryCashBtn'", TextView.class);
    target.mRetryCashText = Utils.findRequiredViewAsType(source, R.id.retry_cash_text, "field 'mRetryCashText'", TextView.class);
    target.mCashRetryLayout = Utils.findRequiredView(source, R.id.cash_retry_layout, "field 'mCashRetryLayout'");
  }

  @Override
  public void unbind() {
    ShouCashFragment target = this.target;
    // Clearing this.target first makes any later unbind() fail here instead of touching a released
    // fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mCashLoading = null;
    target.mProgressBar = null;
    target.mErrorContainer = null;
    target.retryView = null;
    target.mClose = null;
    target.mNumber = null;
    target.mShouCashBottom = null;
    target.mRetryCashBtn = null;
    target.mRetryCashText = null;
    target.mCashRetryLayout = null;

    // Removing the listener drops the anonymous class's hold on the fragment through target.
    shouCashBottomView.setOnClickListener(null);
    shouCashBottomView = null;
  }
}
