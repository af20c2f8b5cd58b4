/*
 * Copies four views found in a source into a RatingFragment's fields, and clears them again on
 * unbind. Each lookup is required, and the quoted field name is the description ButterKnife uses
 * when that view is absent.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class RatingFragment$$ViewBinder<T extends RatingFragment> implements ButterKnife.ViewBinder<T> {

	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.ratingBar, "field 'mRatingBar'");
		target.mRatingBar = finder.castView(view, R.id.ratingBar, "field 'mRatingBar'");
		// The message text is bound from the platform content id, not an app id.
		view = finder.findRequiredView(source, android.R.id.content, "field 'mContent'");
		target.mContent = finder.castView(view, android.R.id.content, "field 'mContent'");
		target.mConfirm = finder.findRequiredView(source, R.id.bn_confirm, "field 'mConfirm'");
		target.mInterested = finder.findRequiredView(source, R.id.bn_interested, "field 'mInterested'");
	}

	@Override
	public void unbind(T target) {
		// Dropping all four references lets the views be released once the fragment's view is
		// gone.
		target.mRatingBar = null;
		target.mContent = null;
		target.mConfirm = null;
		target.mInterested = null;
	}
}
