/*
 * Connects LandingActivity to its layout: bind looks up four required views by id in source, casts
 * them into the activity's fields, and attaches click listeners that forward to the activity's
 * signUp and signin methods, while unbind sets the four fields back to null.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.shou.android.R;

public class LandingActivity$$ViewBinder<T extends com.zenmelix.shou.LandingActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description names the target member, so a missing view can be reported by field
    // or method name.
    view = finder.findRequiredView(source, R.id.landing_sign_in_google_plus, "field 'mBtnGooglePlus'");
    target.mBtnGooglePlus = finder.castView(view, R.id.landing_sign_in_google_plus, "field 'mBtnGooglePlus'");
    view = finder.findRequiredView(source, R.id.landing_sign_in_facebook, "field 'mBtnFacebook'");
    target.mBtnFacebook = finder.castView(view, R.id.landing_sign_in_facebook, "field 'mBtnFacebook'");
    view = finder.findRequiredView(source, R.id.landing_sign_in_twitter, "field 'mBtnTwitter'");
    target.mBtnTwitter = finder.castView(view, R.id.landing_sign_in_twitter, "field 'mBtnTwitter'");
    view = finder.findRequiredView(source, R.id.account_agree, "field 'mAgressView'");
    target.mAgressView = finder.castView(view, R.id.account_agree, "field 'mAgressView'");
    view = finder.findRequiredView(source, R.id.landing_sign_up, "method 'signUp'");
    // DebouncingOnClickListener drops clicks that arrive while an earlier click is still being
    // delivered, so a double tap calls signUp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.signUp(v);
      }
    });
    view = finder.findRequiredView(source, R.id.landing_sign_in, "method 'signin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View v
      ) {
        target.signin(v);
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners attached in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.mBtnGooglePlus = null;
    target.mBtnFacebook = null;
    target.mBtnTwitter = null;
    target.mAgressView = null;
  }
}
