/*
 * Shows the device's launcher apps as a checkable list whose checked state mirrors a
 * comma-separated package list stored under key_apps_blacklist in KeyValueStore. onCreate reads
 * that list once into memory. Each onResume reloads the apps on a computation thread when
 * key_accessibility_enable is true; otherwise it shows an error view whose retry button opens the
 * system accessibility settings. getView binds rows and fetches icons on a two-thread executor,
 * tagging each ImageView with the APK path so that late results for a recycled row are dropped.
 * Tapping a row flips its checked state, rewrites the stored list and refreshes the adapter.
 */
package tv.shou.android.ui.record;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.shou.android.R;
import tv.shou.android.db.KeyValueStore;
import tv.shou.android.base.BaseListFragment;
import tv.shou.android.util.AppUtils;

/**
 * Rows are InstalledApp objects passed in through the base class's loadData and read back with
 * getItem.
 */
public class AccessibilityAppListFragment extends BaseListFragment<AccessibilityAppListFragment.InstalledApp> implements AdapterView.OnItemClickListener {

    private KeyValueStore settings;
    private PackageManager packageManager;
    /**
     * In-memory copy of the stored package list; an app is checked when its package name is in
     * here, and onItemClick keeps this list and the stored string in step.
     */
    private ArrayList<String> blacklist;
    /**
     * Decodes icons off the UI thread. It is created only with the fragment object and shut down
     * in onDestroyView, and loadIcon checks isShutdown before submitting work.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        packageManager = getActivity().getPackageManager();
        settings = new KeyValueStore();

        // Splitting on commas turns a stored value such as "a.b,c.d" into [a.b, c.d]. The result
        // is copied into an ArrayList because Arrays.asList is fixed-size and onItemClick adds and
        // removes entries.
        blacklist = new ArrayList<>(Arrays.asList(settings.getString("key_apps_blacklist", "").split(",")));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setOnItemClickListener(this);
        setErrorText(R.string.activity_accessibility_disable_label);
        // The error view holds a multi-line explanation, so single-line mode is turned off and the
        // text is centred.
        getErrorView().setSingleLine(false);
        getErrorView().setGravity(Gravity.CENTER_HORIZONTAL);
        setRetryText(R.string.activity_accessibility_disable_setting);
        setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go to the accessibility setting
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(intent);
            }
        });
        // Filtering matches against each item's toString, which InstalledApp returns as its label.
        getListView().setTextFilterEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rereads key_accessibility_enable, so a change made in the
        // settings screen opened by the retry button is picked up on return.
        loadAppList();
    }

    private void loadAppList() {
        if (settings.getBoolean("key_accessibility_enable", false)) {
            // The package query runs on a computation thread, and the list is delivered on the
            // main thread, where the base class's loadData consumes it.
            loadData(Observable.create(new ObservableOnSubscribe<List<InstalledApp>>() {
                @Override
                public void subscribe(ObservableEmitter<List<InstalledApp>> subscriber) throws Exception {
                    subscriber.onNext(queryInstalledApps());
                    subscriber.onComplete();
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()));
        } else {
            showError();
        }
    }

    @Override
    protected void showProgress() {
        super.showProgress();
        // Hides an error view left from an earlier load so that it does not stay visible while a
        // reload is in progress.
        hideError();
    }

    /**
     * Builds one InstalledApp per package that has a launcher activity, with checked apps first
     * and each group ordered by label.
     */
    private ArrayList<InstalledApp> queryInstalledApps() {
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packageManager.queryIntentActivities(it, 0);
        ArrayList<InstalledApp> result = new ArrayList<>(apps.size());
        // A package with several launcher activities yields several ResolveInfo entries; this set
        // keeps only the first of them.
        HashSet<String> hashSet = new HashSet<>(apps.size());
        String pName;
        for (ResolveInfo p : apps) {
            pName = p.activityInfo.packageName;
            if (!hashSet.contains(pName)) {
                hashSet.add(pName);
                InstalledApp app = new InstalledApp();
                app.packageName = pName;
                // Trimmed so that leading spaces in a label do not change its sort position.
                app.label = packageManager.getApplicationLabel(p.activityInfo.applicationInfo).toString().trim();
                app.sourceDir = p.activityInfo.applicationInfo.sourceDir;
                // enabled means the package is in the stored list, so it drives both the check
                // mark and the sort order.
                app.enabled = blacklist.contains(pName);
                result.add(app);
            }
        }

        Collections.sort(result, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareApps((InstalledApp) o1, (InstalledApp) o2);
            }

            // Checked apps sort before unchecked ones. Within each group, labels are compared with
            // String.compareTo, which is case-sensitive, so for example "Zed" sorts before
            // "alpha".
            public int compareApps(InstalledApp app1, InstalledApp app2) {
                int result = 0;
                if (app1.enabled && app2.enabled) {
                    result = app1.label.compareTo(app2.label);
                } else if (app2.enabled) {
                    result = 1;
                } else if (app1.enabled) {
                    result = -1;
                } else {
                    result = app1.label.compareTo(app2.label);
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Plain row holder filled in by queryInstalledApps; onItemClick also flips enabled in place.
     */
    public static class InstalledApp {
        public String label;
        public String packageName;
        public String sourceDir;
        public boolean enabled;

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onDestroyView() {
        if (executor != null) {
            // Stops the icon threads when the view goes away; tasks that are already running check
            // isAdded again before touching the UI.
            executor.shutdown();
        }
        super.onDestroyView();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a non-null convertView already has the item layout, so only its
        // contents are rebound.
        if (convertView == null) {
            // Inflate the layout.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_accessibility_list_item, null);
        }

        ImageView icon = findView(convertView, R.id.icon);
        TextView name = findView(convertView, R.id.name);
        CheckedTextView checked = findView(convertView, R.id.checked);
        InstalledApp app = getItem(position);
        name.setText(app.label);
        loadIcon(icon, app.packageName, app.sourceDir);
        checked.setChecked(app.enabled);
        // The row's state from isEnabled decides whether the check box is drawn as enabled.
        checked.setEnabled(isEnabled(position));
        return convertView;
    }

    private void loadIcon(final ImageView imageView, final String packageName, final String sourceDir) {
        if (executor.isShutdown()) {
            return;
        }

        // An icon is fetched only when the view is tagged with a different APK path or has no
        // drawable, so a recycled view that already shows this app's icon keeps it.
        if (!sourceDir.equals(imageView.getTag()) || imageView.getDrawable() == null) {
            // Clearing the image and retagging before submitting means an older task for the
            // previous app sees a mismatched tag and skips its result.
            imageView.setImageDrawable(null);
            imageView.setTag(sourceDir);

            executor.submit(new Runnable() {

                @Override
                public void run() {
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }

                    final Drawable draw = AppUtils.loadApkIcon(packageManager, packageName, sourceDir);
                    // Checked again after the slow load, because the view may have been rebound to
                    // another app or the fragment detached in the meantime.
                    if (sourceDir.equals(imageView.getTag()) && isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                imageView.setImageDrawable(draw);
                                // Fades the icon in from fully transparent over 150 ms.
                                imageView.setAlpha(0.0f);
                                imageView.animate().alpha(1).setDuration(150);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A checked app is removed from the list and an unchecked one is added. The whole list is
        // then joined with commas and saved before the row's flag is flipped and the adapter
        // refreshed.
        InstalledApp app = getItem(position);
        if (app.enabled) {
            blacklist.remove(app.packageName);
        } else {
            blacklist.add(app.packageName);
        }
        settings.putString("key_apps_blacklist", TextUtils.join(",", blacklist));
        app.enabled = !app.enabled;
        notifyDataChanged();
    }
}
