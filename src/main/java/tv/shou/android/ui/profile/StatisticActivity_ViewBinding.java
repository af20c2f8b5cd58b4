/*
 * Binds StatisticActivity's loading, error, retry and content views, its three count labels and
 * its three line charts from the given root view, and clears them on unbind. The fields are filled
 * in the constructor, so the activity can use them only after binding. After unbind they are null,
 * and a second unbind throws because target is cleared first.
 */
package tv.shou.android.ui.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;

import tv.shou.android.R;

public class StatisticActivity_ViewBinding implements Unbinder {
    /**
     * Stays set only between construction and unbind.
     */
    private StatisticActivity target;

    public StatisticActivity_ViewBinding(StatisticActivity target, View source) {
        this.target = target;

        // findRequiredView throws if the layout lacks the id. The quoted text names the field in
        // that error.
        target.mLoading = Utils.findRequiredView(source, R.id.progress, "field 'mLoading'");
        // The error container and content are kept as plain Views, so no type is checked for them.
        target.mErrorContainer = Utils.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
        // findRequiredViewAsType converts the view to the field's declared type, such as TextView
        // or LineChart.
        target.mRetryView = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'mRetryView'", TextView.class);
        target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
        // The three count labels each have their own id.
        target.mViews = Utils.findRequiredViewAsType(source, R.id.num_views, "field 'mViews'", TextView.class);
        target.mLikes = Utils.findRequiredViewAsType(source, R.id.num_likes, "field 'mLikes'", TextView.class);
        target.mShowcash = Utils.findRequiredViewAsType(source, R.id.num_show_cash, "field 'mShowcash'", TextView.class);
        // Each chart has its own id, so the views, likes and cash charts are separate instances.
        target.viewsChart = Utils.findRequiredViewAsType(source, R.id.chart_views, "field 'viewsChart'", LineChart.class);
        target.likesChart = Utils.findRequiredViewAsType(source, R.id.chart_likes, "field 'likesChart'", LineChart.class);
        target.cashChart = Utils.findRequiredViewAsType(source, R.id.chart_cash, "field 'cashChart'", LineChart.class);
    }

    /**
     * Clears every bound view so the activity stops referring to them after unbinding.
     */
    @Override
    public void unbind() {
        StatisticActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields means a repeated call fails at the check above.
        this.target = null;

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
