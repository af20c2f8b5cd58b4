/*
 * Shows one statistic of a user as a total, a line chart and a list of the user's casts; type 0 to
 * 3 chooses views, likes, income or stream time. onCreate reads the type and user id from the
 * Intent, binds views, then calls loadData. loadData fetches the user and their casts together and
 * fills the header, the adapter and the chart. The chart and the list share selectedIndex, which
 * maps a chosen chart point back to a list row. For type 2 a menu item opens ShouCashFragment, and
 * activity results are forwarded to it.
 */
package tv.shou.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.UserAPI;
import tv.shou.android.api.model.Cast;
import tv.shou.android.api.model.User;
import tv.shou.android.base.ToolbarActivity;
import tv.shou.android.ui.billing.ShouCashFragment;
import tv.shou.android.ui.error.ErrorHandler;
import tv.shou.android.util.TimeUtils;

public class StatisticDetailActivity extends ToolbarActivity implements OnChartValueSelectedListener {

    private static final String TAG = StatisticDetailActivity.class.getSimpleName();
    private UserAPI mUserApi;
    private AppAPI mAppApi;
    private String mUserId;
    /**
     * Starts as an empty Disposable so that onDestroy can always call dispose on it.
     */
    private Disposable mSubscription = Disposables.empty();
    /**
     * List position of the row highlighted from the chart. The value -1 means no row is
     * highlighted, because no adapter position equals it.
     */
    private int selectedIndex = -1;

    private StatisticAdapter mAdapter;
    /**
     * Selects the statistic: 0 views, 1 likes, 2 income, 3 stream time. Other values match no case
     * in the switches here, though extractValues plots duration for them.
     */
    private int mType = 0;

    @BindView(R.id.progress)
    View mLoading;
    @BindView(R.id.error_container)
    View mErrorContainer;
    @BindView(R.id.retry_btn)
    TextView mRetryView;
    @BindView(R.id.content)
    View mContent;
    @BindView(R.id.statistic_num)
    TextView mNum;
    @BindView(R.id.statistic_name)
    TextView mName;

    @BindView(R.id.chat1)
    LineChart mLineChart;
    @BindView(R.id.listView)
    ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.shou_white);
        mUserApi = new UserAPI();
        mAppApi = new AppAPI();
        // Read before the title switch below and before the options menu is built, since both
        // depend on it.
        mType = getIntent().getIntExtra("type", 0);
        setContentView(R.layout.activity_statistic_detail);
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // An explicit title from startWithTitle or startWithTitleAndCount wins. Otherwise the
        // title follows mType, and an unknown type keeps the default title.
        if (TextUtils.isEmpty(title)) {
            switch (mType) {
                case 0:
                    setTitle(getResources().getString(R.string.activity_statistics_title_views));
                    break;
                case 1:
                    setTitle(getResources().getString(R.string.activity_statistics_title_like));
                    break;
                case 2:
                    setTitle(getResources().getString(R.string.activity_statistics_title_income));
                    break;
                case 3:
                    setTitle(getResources().getString(R.string.activity_statistics_title_time));
                    break;
            }
        } else
            setTitle(title);
        // Binding must follow setContentView so the ids resolve, and must precede initViews, which
        // uses the bound chart, list and retry view.
        ButterKnife.bind(this);
        initViews();
        // mUserId must be set before loadData, which passes it to both requests.
        mUserId = getIntent().getStringExtra("userId");
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the income statistic inflates the charge menu, so action_charge can be selected
        // only when mType is 2.
        if (mType == 2) {
            getMenuInflater().inflate(R.menu.statistic_me, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        if (menuItem.getItemId() == R.id.action_charge) {
            // Without Google Play services the dialog is not opened and a toast reports the
            // problem instead.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getBaseContext()) != ConnectionResult.SUCCESS) {
                Toasty.error(getBaseContext(), getString(R.string.toast_shou_cash_google_play_service_not_found)).show();
            } else {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                // Looking the dialog up by its tag keeps repeated taps from stacking a second
                // ShouCashFragment over one already shown.
                Fragment frag = supportFragmentManager.findFragmentByTag("ShouCashFragmentTAG");
                if (frag == null) {
                    ShouCashFragment.newInstance().show(supportFragmentManager, "ShouCashFragmentTAG");
                }
            }
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are delivered to the activity, so they are handed to the ShouCashFragment stored
        // under the same tag. When that dialog is not showing, only the superclass sees them.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment frag = supportFragmentManager.findFragmentByTag("ShouCashFragmentTAG");
        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the subscription from the most recent loadData call; earlier ones were replaced
        // in the field.
        mSubscription.dispose();
    }

    private void initViews() {
        setupChart(mLineChart);
        // Tapping a chart point updates selectedIndex through onValueSelected and
        // onNothingSelected.
        mLineChart.setOnChartValueSelectedListener(this);
        mAdapter = new StatisticAdapter();
        mListView.setAdapter(mAdapter);
        // Retry reruns loadData, which hides the error view and shows progress again.
        mRetryView.setOnClickListener(mRetryClickListener);
    }

    private void setupChart(LineChart chart) {
        // Only horizontal zoom and dragging are allowed, and every axis is hidden, so the chart
        // shows just the line's shape.
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(true);
        chart.setScaleXEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setDescription("");
        chart.getXAxis().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        // disable legend
        chart.getLegend().setEnabled(false);
    }

    private void loadData() {
        // Resets the views before every request, including retries.
        mErrorContainer.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        // zipWith emits once both the user request and the videos request have succeeded,
        // attaching the cast list to the user. The header and the list therefore come from one
        // emission, and if either request fails the error consumer runs instead.
        mSubscription = mUserApi.show(mUserId)
                .zipWith(mUserApi.getVideos(mUserId), new BiFunction<User, List<Cast>, User>() {
                    @Override
                    public User apply(User user, List<Cast> casts) {
                        user.casts = casts;
                        return user;
                    }
                }).compose(this.<User>bindToLifecycle()).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) {
                handleUser(user);
            }

            public void handleUser(User user) {
                // Each case fills the header from the user's aggregate field and feeds the same
                // cast list to the adapter and the chart. extractValues then picks the per-cast
                // field that matches mType.
                switch (mType) {
                    case 0:
                        mNum.setText(String.format(" %d ", user.views_count));
                        mAdapter.setCasts(user.casts);
                        mName.setText(getResources().getString(R.string.activity_statistics_views));
                        renderChart(mLineChart, extractValues(user.casts));
                        break;
                    case 1:
                        mNum.setText(String.format(" %d ", user.likes_count));
                        mAdapter.setCasts(user.casts);
                        mName.setText(getResources().getString(R.string.activity_statistics_likes));
                        renderChart(mLineChart, extractValues(user.casts));
                        break;
                    case 2:
                        mNum.setText(String.format(" %d ", user.coins_amount));
                        mAdapter.setCasts(user.casts);
                        mName.setText(getResources().getString(R.string.activity_statistics_income));
                        renderChart(mLineChart, extractValues(user.casts));
                        break;
                    case 3:
                        // The stream time total goes through TimeUtils.formatHours with %s, unlike
                        // the integer totals printed with %d.
                        mNum.setText(String.format(" %s ", TimeUtils.formatHours(user.stream_milliseconds)));
                        mAdapter.setCasts(user.casts);
                        mName.setText(getResources().getString(R.string.profile_title_time));
                        renderChart(mLineChart, extractValues(user.casts));
                        break;
                }
                // mContent becomes visible only here, after data has arrived.
                mContent.setVisibility(View.VISIBLE);
                mLoading.setVisibility(View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                handleError(throwable);
            }

            public void handleError(Throwable e) {
                // The error path does not touch mContent. It only swaps the progress view for the
                // error container with its retry button.
                ErrorHandler.handle(e);
                mLoading.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private View.OnClickListener mRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadData();
        }
    };

    // Values in reverse list order, so the newest cast is plotted last.
    private int[] extractValues(List<Cast> casts) {
        // Starts as an empty array so a null cast list yields no chart points.
        int[] ret = new int[0];
        if (casts != null && casts.size() >= 0) {
            ret = new int[casts.size()];
            // i walks the output from the end while j - i reads the list from the start. With
            // three casts j is 2, so ret[2] gets casts[0] and ret[0] gets casts[2].
            for (int i = casts.size() - 1, j = casts.size() - 1; i >= 0; i--) {
                // Any type other than 0, 1 or 2 plots the cast duration, narrowed to int.
                if (mType == 0)
                    ret[i] = casts.get(j - i).views_count;
                else if (mType == 1)
                    ret[i] = casts.get(j - i).likes_count;
                else if (mType == 2)
                    ret[i] = casts.get(j - i).coins_amount;
                else
                    ret[i] = (int) casts.get(j - i).duration;
            }

        }
        return ret;
    }

    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        // Chart x index i holds list item count-1-i, because extractValues reversed the list. With
        // 5 casts, the point at x index 0 highlights list position 4.
        selectedIndex = mAdapter.getCount() - 1 - entry.getXIndex();
        // Redraws the rows so that getView applies the highlight background at the new
        // selectedIndex.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected() {
        // -1 matches no row, so this redraw clears every highlight.
        selectedIndex = -1;
        mAdapter.notifyDataSetChanged();
    }

    private void renderChart(LineChart chart, int[] values) {
        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Entry takes the value first and the x index second. The x index is the point's place
            // in the reversed array.
            entries.add(new Entry(values[i], i));
        }
        LineDataSet dataSet = new LineDataSet(entries, "dataLine1");
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawFilled(true);
        dataSet.setHighlightEnabled(true);
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(2.5f);
        dataSet.setCircleSize(4.5f);
        dataSet.setHighlightLineWidth(2.0f);
        // Line, circles and highlight use the type's solid color. The fill uses the _tra color,
        // which the list also uses as the selected-row background.
        switch (mType) {
            case 0:
                dataSet.setCircleColor(getResources().getColor(R.color.statistic_views));
                dataSet.setColor(getResources().getColor(R.color.statistic_views));
                dataSet.setFillColor(getResources().getColor(R.color.statistic_views_tra));
                dataSet.setHighLightColor(getResources().getColor(R.color.statistic_views));
                break;
            case 1:
                dataSet.setCircleColor(getResources().getColor(R.color.statistic_likes));
                dataSet.setColor(getResources().getColor(R.color.statistic_likes));
                dataSet.setFillColor(getResources().getColor(R.color.statistic_likes_tra));
                dataSet.setHighLightColor(getResources().getColor(R.color.statistic_likes));
                break;
            case 2:
                dataSet.setCircleColor(getResources().getColor(R.color.statistic_cashes));
                dataSet.setColor(getResources().getColor(R.color.statistic_cashes));
                dataSet.setFillColor(getResources().getColor(R.color.statistic_cashes_tra));
                dataSet.setHighLightColor(getResources().getColor(R.color.statistic_cashes));
                break;
            case 3:
                dataSet.setCircleColor(getResources().getColor(R.color.statistic_duration));
                dataSet.setColor(getResources().getColor(R.color.statistic_duration));
                dataSet.setFillColor(getResources().getColor(R.color.statistic_duration_tra));
                dataSet.setHighLightColor(getResources().getColor(R.color.statistic_duration));
                break;
        }
        // This call replaces the 2.0f width set above, so highlight lines are drawn at 1.5f.
        dataSet.setHighlightLineWidth(1.5f);
        dataSets.add(dataSet);
        // LineData takes one x label per entry. The labels are blank because setupChart disables
        // the x axis.
        ArrayList<String> xVals = createLabels(values.length);
        chart.setData(new LineData(xVals, dataSets));
        // Animates on every successful load, including loads after a retry.
        chart.animateX(750);
    }

    /**
     * A count of zero gives an empty list, matching an empty entry list.
     */
    private ArrayList<String> createLabels(int count) {
        ArrayList<String> labels = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            labels.add(" ");
        }
        return labels;
    }

    /**
     * Passes no title, so onCreate picks the title from the type.
     */
    public static void start(Context ctx, String userId, int type) {
        Intent intentStartSettingsAct = new Intent(ctx, StatisticDetailActivity.class);
        intentStartSettingsAct.putExtra("userId", userId);
        intentStartSettingsAct.putExtra("type", type);
        ctx.startActivity(intentStartSettingsAct);
    }

    /**
     * The title is resolved to a string here so that onCreate can read it back from EXTRA_TITLE.
     */
    public static void startWithTitle(Context ctx, String userId, int type, int titleId) {
        Intent intentStartSettingsAct = new Intent(ctx, StatisticDetailActivity.class);
        intentStartSettingsAct.putExtra("userId", userId);
        intentStartSettingsAct.putExtra("type", type);
        intentStartSettingsAct.putExtra(Intent.EXTRA_TITLE, ctx.getString(titleId));
        ctx.startActivity(intentStartSettingsAct);
    }

    public static void startWithTitleAndCount(Context ctx, String userId, int type, int titleId, int count) {
        Intent intentStartSettingsAct = new Intent(ctx, StatisticDetailActivity.class);
        intentStartSettingsAct.putExtra("userId", userId);
        intentStartSettingsAct.putExtra("type", type);
        intentStartSettingsAct.putExtra(Intent.EXTRA_TITLE, ctx.getString(titleId));
        intentStartSettingsAct.putExtra("count", count);
        ctx.startActivity(intentStartSettingsAct);
    }

    /**
     * Shows the casts in list order, which is the reverse of the chart's order, and highlights the
     * row at selectedIndex.
     */
    private class StatisticAdapter extends BaseAdapter {

        private List<Cast> casts;

        @Override
        public Object getItem(int position) {
            return getCast(position);
        }

        public void setCasts(List<Cast> casts) {
            this.casts = casts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so getView and getCast are not reached before setCasts
            // supplies data.
            return casts == null ? 0 : casts.size();
        }

        public Cast getCast(int position) {
            return casts.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The type's text color and unit are applied only when a row is inflated. Recycled
            // rows keep them, since mType is set once in onCreate.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_statistic, parent, false);
                viewHolder.timesView = (TextView) convertView.findViewById(R.id.times);
                viewHolder.unitView = (TextView) convertView.findViewById(R.id.unit);
                switch (mType) {
                    case 0:
                        viewHolder.timesView.setTextColor(getResources().getColor(R.color.statistic_views));
                        viewHolder.unitView.setText(getResources().getString(R.string.activity_statistics_views_unit));
                        break;
                    case 1:
                        viewHolder.timesView.setTextColor(getResources().getColor(R.color.statistic_likes));
                        viewHolder.unitView.setText(getResources().getString(R.string.activity_statistics_likes_unit));
                        break;
                    case 2:
                        viewHolder.timesView.setTextColor(getResources().getColor(R.color.statistic_cashes));
                        viewHolder.unitView.setText("");
                        break;
                    case 3:
                        viewHolder.timesView.setTextColor(getResources().getColor(R.color.statistic_duration));
                        viewHolder.unitView.setText("");
                        break;
                }
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The background is set on every bind because a recycled row may still carry a
            // previous highlight.
            if (position == selectedIndex) {
                switch (mType) {
                    case 0:
                        convertView.setBackgroundColor(getResources().getColor(R.color.statistic_views_tra));
                        break;
                    case 1:
                        convertView.setBackgroundColor(getResources().getColor(R.color.statistic_likes_tra));
                        break;
                    case 2:
                        convertView.setBackgroundColor(getResources().getColor(R.color.statistic_cashes_tra));
                        break;
                    case 3:
                        convertView.setBackgroundColor(getResources().getColor(R.color.statistic_duration_tra));
                        break;
                }
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            // Makes the same per-type choice as extractValues, but formats duration with
            // TimeUtils.formatDuration instead of casting it to int.
            switch (mType) {
                case 0:
                    viewHolder.timesView.setText(String.format("%d", getCast(position).views_count));
                    break;
                case 1:
                    viewHolder.timesView.setText(String.format("%d", getCast(position).likes_count));
                    break;
                case 2:
                    viewHolder.timesView.setText(String.format("%d", getCast(position).coins_amount));
                    break;
                case 3:
                    viewHolder.timesView.setText(TimeUtils.formatDuration(getCast(position).duration));
                    break;
            }
            // Every type shows the cast's updated_at in the date column.
            viewHolder.dateView.setText(TimeUtils.formatJoinedDate(getCast(position).updated_at));
            return convertView;
        }

        /**
         * Holds the row's child views in its tag, so recycled rows skip findViewById.
         */
        public class ViewHolder {

            TextView timesView;
            TextView unitView;
            TextView dateView;
        }
    }
}
