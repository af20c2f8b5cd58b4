/*
 * Binds one list row holder's image, price and count views by id within the row's view, casting
 * each to its field type and requiring each id to be present, and nulls the three fields on
 * unbind. The fragment's ListHolder constructor reaches this bind through ButterKnife.bind, once
 * for each newly inflated row.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class ShouCashDialogFragment$ListHolder$$ViewBinder<T extends com.zenmelix.shou.ShouCashDialogFragment.ListHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.shouCashCount = finder.castView((View) finder.findRequiredView(source, R.id.shoucash_item_count, "field 'shouCashCount'"), R.id.shoucash_item_count, "field 'shouCashCount'");
    target.shouCashImageView = finder.castView((View) finder.findRequiredView(source, R.id.shoucash_item_img, "field 'shouCashImageView'"), R.id.shoucash_item_img, "field 'shouCashImageView'");
    target.shouCashMoney = finder.castView((View) finder.findRequiredView(source, R.id.shoucash_item_money, "field 'shouCashMoney'"), R.id.shoucash_item_money, "field 'shouCashMoney'");
  }
  @Override public void unbind(T target) {
    target.shouCashCount = null;
    target.shouCashImageView = null;
    target.shouCashMoney = null;
  }
}
