package tv.shou.android.ui.profile;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;

import tv.shou.android.R;

/**
 * Looks up each bound field by id. findRequiredView makes a missing view an error instead of
 * leaving a null field, and findRequiredViewAsType checks that the view has the field's type. The
 * quoted field names are only used in those error messages.
 */
public class StatisticDetailActivity_ViewBinding implements Unbinder {
    private StatisticDetailActivity target;

    public StatisticDetailActivity_ViewBinding(StatisticDetailActivity target, View source) {
        this.target = target;

        target.mLoading = Utils.findRequiredView(source, R.id.progress, "field 'mLoading'");
        target.mErrorContainer = Utils.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
        target.mRetryView = Utils.findRequiredViewAsType(source, R.id.retry_btn, "field 'mRetryView'", TextView.class);
        target.mContent = Utils.findRequiredView(source, R.id.content, "field 'mContent'");
        target.mNum = Utils.findRequiredViewAsType(source, R.id.statistic_num, "field 'mNum'", TextView.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.statistic_name, "field 'mName'", TextView.class);
        target.mLineChart = Utils.findRequiredViewAsType(source, R.id.chat1, "field 'mLineChart'", LineChart.class);
        target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
    }

    /**
     * Clears every bound view reference so the views are not held after unbinding.
     */
    @Override
    public void unbind() {
        StatisticDetailActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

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
