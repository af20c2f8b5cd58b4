/*
 * Shows an app's details as title/value pairs. loadInfo fetches the app, maps it through rows into
 * a list of two-string arrays and hands that list to loadData. getView puts the first string of
 * each pair in text1 and the second in text2. The retry button hides the error and runs loadInfo
 * again.
 */
package tv.shou.android.ui.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.shou.android.R;
import tv.shou.android.api.AppAPI;
import tv.shou.android.api.model.App;
import tv.shou.android.base.ScrollableFragment;
import tv.shou.android.util.StringUtils;

/**
 * The info tab of an app's screen: the app's name, platform, package and counts, one titled row
 * each.
 */
public class AppInfoFragment extends ScrollableFragment<String[]> {

    private AppAPI appApi;
    private String appId;

    public static AppInfoFragment newInstance(String appId) {
        AppInfoFragment fragment = new AppInfoFragment();
        // Tab index 0 is what this fragment reports to the activity with each scroll.
        fragment.setArguments(arguments(appId, 0));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appApi = new AppAPI();
        appId = getArguments().getString("appId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideError();
                loadInfo();
            }
        });
        loadInfo();
    }

    private void loadInfo() {
        // The App is turned into rows inside the observable chain, before loadData receives it.
        loadData(appApi.show(appId).map(this::rows));
    }

    private List<String[]> rows(App app) {
        // Five rows in fixed order (name, platform, package, players, casts); element 0 is the
        // localized title and element 1 the value.
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{getString(R.string.app_info_name), app.label});
        rows.add(new String[]{getString(R.string.app_info_platform), app.platform});
        rows.add(new String[]{getString(R.string.app_info_package), app.package_name});
        // Counts go through StringUtils.formatCount rather than being shown as raw numbers.
        rows.add(new String[]{getString(R.string.app_info_players), StringUtils.formatCount(app.users_count)});
        rows.add(new String[]{getString(R.string.app_info_casts), StringUtils.formatCount(app.casts_count)});
        return rows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String[] row = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(row[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(row[1]);
        return convertView;
    }
}
