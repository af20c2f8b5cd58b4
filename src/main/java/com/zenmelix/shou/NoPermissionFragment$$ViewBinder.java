/*
 * Binds the title and link views of the no-permission screen and routes link clicks to the
 * fragment's linkClick. Both ids are required, and the click goes through a listener that filters
 * out repeated taps in quick succession.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.shou.android.R;

public class NoPermissionFragment$$ViewBinder<T extends NoPermissionFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mTitleView = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'mTitleView'"), R.id.title, "field 'mTitleView'");
        View view;
        view = (View) finder.findRequiredView(source, R.id.link, "field 'mLinkView' and method 'linkClick'");
        target.mLinkView = finder.castView(view, R.id.link, "field 'mLinkView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.linkClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the fields are cleared; the click listener stays on the view.
        target.mTitleView = null;
        target.mLinkView = null;
    }
}
