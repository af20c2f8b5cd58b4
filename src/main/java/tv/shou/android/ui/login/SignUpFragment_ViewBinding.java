package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

/**
 * Binds the three sign-up views. Each id is required in the inflated layout.
 */
public class SignUpFragment$$ViewBinder<T extends SignUpFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.account_email, "field 'mAccountEmail'");
    target.mAccountEmail = finder.castView(view, R.id.account_email, "field 'mAccountEmail'");
    view = finder.findRequiredView(source, R.id.account_password, "field 'mAccountPassword'");
    target.mAccountPassword = finder.castView(view, R.id.account_password, "field 'mAccountPassword'");
    view = finder.findRequiredView(source, R.id.account_sign_up, "field 'mAccountSignUp'");
    target.mAccountSignUp = finder.castView(view, R.id.account_sign_up, "field 'mAccountSignUp'");
  }

  /**
   * Nulls the references so no view outlives unbinding.
   */
  @Override public void unbind(T target) {
    target.mAccountEmail = null;
    target.mAccountPassword = null;
    target.mAccountSignUp = null;
  }
}
