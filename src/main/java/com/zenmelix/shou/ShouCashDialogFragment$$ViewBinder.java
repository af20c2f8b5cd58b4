/*
 * Binds the dialog fragment's six view fields to views found by id in the given source, and sets
 * all six back to null on unbind. Every lookup uses findRequiredView, so a missing id fails during
 * bind rather than later. castView converts the list, retry button and number views to each
 * field's declared type, while the loading, error container and close views stay plain View.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class ShouCashDialogFragment$$ViewBinder<T extends com.zenmelix.shou.ShouCashDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mListView = finder.castView((View) finder.findRequiredView(source, R.id.listView, "field 'mListView'"), R.id.listView, "field 'mListView'");
    target.mCashLoading = (View) finder.findRequiredView(source, R.id.cash_progress, "field 'mCashLoading'");
    target.mErrorContainer = (View) finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    target.retryView = finder.castView((View) finder.findRequiredView(source, R.id.retry_btn, "field 'retryView'"), R.id.retry_btn, "field 'retryView'");
    target.mClose = (View) finder.findRequiredView(source, R.id.close, "field 'mClose'");
    target.mNumber = finder.castView((View) finder.findRequiredView(source, R.id.number, "field 'mNumber'"), R.id.number, "field 'mNumber'");
  }
  @Override public void unbind(T target) {
    target.mListView = null;
    target.mCashLoading = null;
    target.mErrorContainer = null;
    target.retryView = null;
    target.mClose = null;
    target.mNumber = null;
  }
}
