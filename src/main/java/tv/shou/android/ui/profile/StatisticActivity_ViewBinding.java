package com.zenmelix.shou.route.user;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;

import tv.shou.android.R;

public class StatisticActivity$$ViewBinder<T extends StatisticActivity>
        implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws if the layout lacks the id. The quoted text names the field in
        // that error.
        view = finder.findRequiredView(source, R.id.progress, "field 'mLoading'");
        target.mLoading = view;
        view = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
        target.mErrorContainer = view;
        view = finder.findRequiredView(source, R.id.retry_btn, "field 'mRetryView'");
        // castView converts the view to the field's declared type, such as TextView or LineChart.
        target.mRetryView = finder.castView(view, R.id.retry_btn, "field 'mRetryView'");
        view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
        target.mContent = view;
        view = finder.findRequiredView(source, R.id.num_views, "field 'mViews'");
        target.mViews = finder.castView(view, R.id.num_views, "field 'mViews'");
        view = finder.findRequiredView(source, R.id.num_likes, "field 'mLikes'");
        target.mLikes = finder.castView(view, R.id.num_likes, "field 'mLikes'");
        view = finder.findRequiredView(source, R.id.num_show_cash, "field 'mShowcash'");
        target.mShowcash = finder.castView(view, R.id.num_show_cash, "field 'mShowcash'");
        view = finder.findRequiredView(source, R.id.chart_views, "field 'viewsChart'");
        target.viewsChart = finder.castView(view, R.id.chart_views, "field 'viewsChart'");
        view = finder.findRequiredView(source, R.id.chart_likes, "field 'likesChart'");
        target.likesChart = finder.castView(view, R.id.chart_likes, "field 'likesChart'");
        view = finder.findRequiredView(source, R.id.chart_cash, "field 'cashChart'");
        target.cashChart = finder.castView(view, R.id.chart_cash, "field 'cashChart'");
    }

    /**
     * Clears every bound view so the activity stops referring to them after unbinding.
     */
    @Override public void unbind(T target) {
        target.mLoading = null;
        target.mErrorContainer = null;
        target.mRetryView = null;
        target.mContent = null;
        target.mViews = null;
        target.mLikes = null;
        target.mShowcash = null;
        target.viewsChart = null;
        target.likesChart = null;
        target.cashChart = null;
    }
}
