package com.zenmelix.shou.route.user;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;

import tv.shou.android.R;

/**
 * Looks up each bound field by id. findRequiredView makes a missing view an error instead of
 * leaving a null field, and castView checks that the view has the field's type. The quoted field
 * names are only used in those error messages.
 */
public class StatisticDetailActivity$$ViewBinder<T extends StatisticDetailActivity> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.progress, "field 'mLoading'");
        target.mLoading = view;
        view = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
        target.mErrorContainer = view;
        view = finder.findRequiredView(source, R.id.retry_btn, "field 'mRetryView'");
        target.mRetryView = finder.castView(view, R.id.retry_btn, "field 'mRetryView'");
        view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
        target.mContent = view;
        view = finder.findRequiredView(source, R.id.statistic_num, "field 'mNum'");
        target.mNum = finder.castView(view, R.id.statistic_num, "field 'mNum'");
        view = finder.findRequiredView(source, R.id.statistic_name, "field 'mName'");
        target.mName = finder.castView(view, R.id.statistic_name, "field 'mName'");
        view = finder.findRequiredView(source, R.id.chat1, "field 'mLineChart'");
        target.mLineChart = finder.castView(view, R.id.chat1, "field 'mLineChart'");
        view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    }

    /**
     * Clears every bound view reference so the views are not held after unbinding.
     */
    @Override public void unbind(T target) {
        target.mLoading = null;
        target.mErrorContainer = null;
        target.mRetryView = null;
        target.mContent = null;
        target.mNum = null;
        target.mName = null;
        target.mLineChart = null;
        target.mListView = null;
    }
}
