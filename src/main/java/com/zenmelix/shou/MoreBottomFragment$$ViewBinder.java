/*
 * Fills six view fields of a bottom-sheet fragment from its inflated layout and clears them again.
 * Every lookup is required, so a layout missing one of these ids fails at bind time, with the
 * quoted field name in the message.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

import tv.shou.android.R;

public class MoreBottomFragment$$ViewBinder<T extends MoreBottomFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        target.mAppName = finder.castView((View) finder.findRequiredView(source, R.id.app_name, "field 'mAppName'"), R.id.app_name, "field 'mAppName'");
        target.mPlatform = finder.castView((View) finder.findRequiredView(source, R.id.platform, "field 'mPlatform'"), R.id.platform, "field 'mPlatform'");
        target.mModel = finder.castView((View) finder.findRequiredView(source, R.id.model, "field 'mModel'"), R.id.model, "field 'mModel'");
        target.mAppIconView = finder.castView((View) finder.findRequiredView(source, R.id.app_icon, "field 'mAppIconView'"), R.id.app_icon, "field 'mAppIconView'");
        target.mAppActionView = finder.castView((View) finder.findRequiredView(source, R.id.app_action, "field 'mAppActionView'"), R.id.app_action, "field 'mAppActionView'");
        // The list uses the framework's list id, not an app id.
        target.mListView = finder.castView((View) finder.findRequiredView(source, android.R.id.list, "field 'mListView'"), android.R.id.list, "field 'mListView'");
    }

    @Override
    public void unbind(T target) {
        target.mAppName = null;
        target.mPlatform = null;
        target.mModel = null;
        target.mAppIconView = null;
        target.mAppActionView = null;
        target.mListView = null;
    }
}
