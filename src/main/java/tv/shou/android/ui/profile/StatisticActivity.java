/*
 * Shows a user's total views, likes and coins, each beside a line chart of per-cast values, loaded
 * with one user lookup for the id passed in the launching intent. onCreate binds the views, styles
 * the three charts and starts the load. The load switches between a progress view, the content and
 * an error panel whose retry button reruns the same load. Tapping a chart logs an analytics event
 * and opens a detail screen for that statistic, and the request's subscription is disposed when
 * the activity is destroyed.
 */
package tv.shou.android.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.ShouApplication;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.User;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.error.ErrorHandler;

public class StatisticActivity extends ToolbarActivity {

    private final static String TAG = StatisticActivity.class.getSimpleName();
    @BindView(R.id.progress)
    View mLoading;
    @BindView(R.id.error_container)
    View mErrorContainer;
    @BindView(R.id.retry_btn)
    TextView mRetryView;
    @BindView(R.id.content)
    View mContent;
    @BindView(R.id.num_views)
    TextView mViews;
    @BindView(R.id.num_likes)
    TextView mLikes;
    @BindView(R.id.num_show_cash)
    TextView mShowcash;
    @BindView(R.id.chart_views)
    LineChart viewsChart;
    @BindView(R.id.chart_likes)
    LineChart likesChart;
    @BindView(R.id.chart_cash)
    LineChart cashChart;

    private String userId;
    private UserAPI userApi;
    private AppAPI appApi;

    /**
     * Starts as an empty disposable so onDestroy can dispose it even if no load has been
     * subscribed yet.
     */
    private Disposable subscription = Disposables.empty();

    /**
     * One listener serves the retry button and all three charts, telling them apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.retry_btn:
                    loadStatistics();
                    break;
                case R.id.chart_views:
                    ShouApplication.trackEvent(StatisticActivity.this,  "statistic_analysis", "Statistic open","Views");
                    // The statistic type goes to the detail screen as its ordinal, so reordering
                    // the enum constants changes the int that is sent.
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.VIEWS.ordinal());
                    break;
                case R.id.chart_likes:
                    ShouApplication.trackEvent(StatisticActivity.this,  "statistic_analysis", "Statistic open","Likes");
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.LIKES.ordinal());
                    break;
                case R.id.chart_cash:
                    ShouApplication.trackEvent(StatisticActivity.this,  "statistic_analysis", "Statistic open","Cash");
                    StatisticDetailActivity.start(StatisticActivity.this, userId, StatisticType.CASHES.ordinal());
                    break;
            }
        }
    };

    /**
     * Chooses which per-cast field extractValues reads and which colors populateChart applies.
     */
    public enum StatisticType {
        VIEWS,
        LIKES,
        CASHES,
        DURATION
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        userApi = new UserAPI();
        appApi = new AppAPI();

        // The layout must be set before ButterKnife.bind, and binding must come before
        // setupCharts, since the bound fields are unset until then.
        setContentView(R.layout.activity_statistic);
        ButterKnife.bind(this);
        setupCharts();

        // userId is read before loadStatistics because the request is made with it.
        userId = getIntent().getStringExtra("userId");
        loadStatistics();
    }

    private void setupCharts() {
        styleChart(viewsChart);
        styleChart(likesChart);
        styleChart(cashChart);
        viewsChart.setOnClickListener(clickListener);
        likesChart.setOnClickListener(clickListener);
        cashChart.setOnClickListener(clickListener);
        mRetryView.setOnClickListener(clickListener);
    }

    /**
     * Removes the grid, axes, legend, description and pinch scaling, so each chart shows only its
     * filled line.
     */
    private void styleChart(LineChart chart) {
        chart.setDrawGridBackground(false);
        chart.setScaleEnabled(false);
        chart.setDescription("");
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
    }

    private void loadStatistics() {
        // Clearing the error panel first lets a retry start again from the loading state.
        mErrorContainer.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        // bindToLifecycle ties the request to the activity's lifecycle, and the returned
        // disposable is kept so onDestroy can dispose it.
        subscription = userApi.show(userId).compose(this.<User>bindToLifecycle())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) {
                        onStatisticsLoaded(user);
                    }

                    public void onStatisticsLoaded(User user) {
                        // The format pads the count with a space on each side, so 42 is shown as "
                        // 42 ".
                        mViews.setText(String.format(" %d ", user.views_count));
                        populateChart(viewsChart, extractValues(user.casts, StatisticType.VIEWS), StatisticType.VIEWS);
                        mLikes.setText(String.format(" %d ", user.likes_count));
                        populateChart(likesChart, extractValues(user.casts, StatisticType.LIKES), StatisticType.LIKES);
                        mShowcash.setText(String.format(" %d ", user.coins_amount));
                        populateChart(cashChart, extractValues(user.casts, StatisticType.CASHES), StatisticType.CASHES);
                        // Content is shown only after all three counts and charts are filled.
                        mContent.setVisibility(View.VISIBLE);
                        mLoading.setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        onLoadError(throwable);
                    }

                    public void onLoadError(Throwable throwable) {
                        // On failure the loader is hidden and the error panel with the retry
                        // button is shown instead.
                        ErrorHandler.handle(throwable);
                        mLoading.setVisibility(View.GONE);
                        mErrorContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Returns one value per cast, in reverse list order, read from the field matching the type; a
     * null list gives an empty array and so an empty chart.
     */
    private int[] extractValues(List<Cast> casts, StatisticType type) {

        int[] result;

        if (casts == null || casts.size() < 0) {
            result = new int[0];
        } else {
            result = new int[casts.size()];
            int lastIndex = casts.size() - 1;
            // values are stored in reverse order of the casts list
            for (int i = lastIndex; i >= 0; i--) {
                if (type == StatisticType.VIEWS) {
                    // Index i reads cast lastIndex - i: for casts [a, b, c], lastIndex is 2, so
                    // result[2] is a and result[0] is c, giving [c, b, a].
                    result[i] = casts.get(lastIndex - i).views_count;
                } else if (type == StatisticType.LIKES)  {
                    result[i] = casts.get(lastIndex - i).likes_count;
                } else result[i] = casts.get(lastIndex - i).coins_amount;
            }
        }
        return result;
    }


    /**
     * Builds a single filled line from data, where point i has value data[i] at x index i, then
     * sets the line and fill colors for the type.
     */
    private void populateChart(LineChart chart, int[] data, StatisticType type) {
        ArrayList<LineDataSet> datasets = new ArrayList<LineDataSet>();
        ArrayList<Entry> yLabel = new ArrayList<Entry>();
        for (int i = 0; i < data.length; i++) {
            yLabel.add(new Entry(data[i], i));
        }
        LineDataSet mDataLine = new LineDataSet(yLabel, "dataLine1");
        mDataLine.setDrawCircles(false);
        mDataLine.setDrawFilled(true);
        mDataLine.setHighlightEnabled(false);
        mDataLine.setDrawValues(false);
        mDataLine.setLineWidth(2.5f);
        // Only VIEWS, LIKES and CASHES set colors; any other type keeps the data set's default
        // colors.
        switch (type) {
            case VIEWS:
                mDataLine.setColor(getResources().getColor(R.color.statistic_views));
                mDataLine.setFillColor(getResources().getColor(R.color.statistic_views_tra));
                break;
            case LIKES:
                mDataLine.setColor(getResources().getColor(R.color.statistic_likes));
                mDataLine.setFillColor(getResources().getColor(R.color.statistic_likes_tra));
                break;
            case CASHES:
                mDataLine.setColor(getResources().getColor(R.color.statistic_cashes));
                mDataLine.setFillColor(getResources().getColor(R.color.statistic_cashes_tra));
                break;
        }
        datasets.add(mDataLine);

        // The x labels list has one entry per data point, matching the x indices 0 to length - 1
        // given to the entries.
        chart.setData(new LineData(createXLabels(data.length), datasets));
        chart.animateX(500);
    }

    /**
     * Each label is a single space, so every x position has a label but no visible text.
     */
    private ArrayList<String> createXLabels(int lenght) {
        ArrayList<String> mxlabel = new ArrayList<String>(lenght);
        for (int i = 0; i < lenght; i++) {
            mxlabel.add(" ");
        }
        return mxlabel;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here ends the most recent load's subscription when the activity is destroyed.
        subscription.dispose();
    }
}
