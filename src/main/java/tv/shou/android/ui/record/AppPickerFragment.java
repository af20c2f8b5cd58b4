package tv.shou.android.ui.record;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import tv.shou.android.util.AppUtils;
import tv.shou.android.base.DialogListFragment;

/**
 * Dialog to select app/game installed on your device for game live streaming
 */
public class AppPickerFragment extends DialogListFragment<AppPickerFragment.AppItem> implements AdapterView.OnItemClickListener {

    /**
     * One row of the picker, one per package; label drives both the sort order and toString().
     */
    public static class AppItem {

        public String packageName;
        public String label;
        public String sourceDir;
        public boolean isGame;

        // Indicate last selected app for current preference, shown checked in list item
        public boolean isSaved;

        @Override
        public String toString() {
            return label;
        }
    }

    public interface OnAppSelectedListener {

        void onAppSelected(String packageName, String label);
    }


    private PackageManager packageManager;

    private SharedPreferences prefs;
    private OnAppSelectedListener listener;

    // Games lists of package names and prefixes. Can not handle all games.
    private List<String> gameNames;

    // Icons of all launchable apps are loaded on background threads so the list shows fast
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    // Title string resource, can be passed in as argument
    private int titleResId = R.string.activity_screen_live_game_hint;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageManager = getActivity().getPackageManager();
        // The last picked package is read from this file under "preference_key_package_name"; this
        // class only reads it.
        prefs = getActivity().getSharedPreferences("games", Context.MODE_PRIVATE);
        // Entries are matched both as exact package names and as package name prefixes, see
        // isGamePackage.
        gameNames = Arrays.asList(getResources().getStringArray(R.array.games));
        if (getArguments() != null) {
            // Without a "title" argument the default hint title stays.
            titleResId = getArguments().getInt("title", R.string.activity_screen_live_game_hint);
        }

        if (getShowsDialog()) {
            // Only setup style when use as Dialog
            setStyle(STYLE_NORMAL, 0);
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Close dialog when user click outside it's bounds
        getDialog().setCanceledOnTouchOutside(true);

        setTitleText(titleResId);
        mListView.setOnItemClickListener(this);


        // loadApps() runs inside this callback and its list is handed to loadData.
        loadData(Observable.create(new ObservableOnSubscribe<List<AppItem>>() {

            @Override
            public void subscribe(ObservableEmitter<List<AppItem>> emitter) throws Exception {
                emitter.onNext(loadApps());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()));
        showFooter();
    }

    // Listener notified when an app is picked
    public void setListener(OnAppSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }



    // Load list of apps from system. We should do it on background threads to prevent block ui.
    private ArrayList<AppItem> loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = packageManager.queryIntentActivities(mainIntent, 0);

        ArrayList<AppItem> items = new ArrayList<>(appList.size());
        AppItem savedItem = null;

        // To prevent duplicate app
        // sometime has two or more reference of same apk in device list. It will show duplicate in UI.
        HashSet<String> packages = new HashSet<>(appList.size());

        String savedPackage;
        boolean hasSaved;

        // An empty value means nothing was saved, so no item can be marked.
        savedPackage = prefs.getString("preference_key_package_name", "");
        hasSaved = !TextUtils.isEmpty(savedPackage);

        int size = appList.size();
        for (int i = 0; i < size; i++) {

            ResolveInfo app = appList.get(i);
            String packageName = app.activityInfo.packageName;

            // Only the first launcher activity of a package is kept; later ones are dropped.
            if (packages.contains(packageName)) {
                // Skip duplicate
                continue;
            }
            packages.add(packageName);

            AppItem item = new AppItem();
            item.packageName = packageName;
            // Trimmed so leading or trailing spaces do not change the sort order.
            item.label = packageManager.getApplicationLabel(app.activityInfo.applicationInfo).toString().trim();
            item.sourceDir = app.activityInfo.applicationInfo.sourceDir;
            item.isGame = isGamePackage(packageName);


            // The saved item stays out of items, so the sort cannot move it; it is put at index 0
            // afterwards.
            if (hasSaved && null == savedItem && TextUtils.equals(packageName, savedPackage)) {
                // Pick last selected app to bring to first of list.
                item.isSaved = true;
                savedItem = item;
            }
            else {
                items.add(item);
            }
        }

        // Games first, then sort by name
        Collections.sort(items, new Comparator<AppItem>() {

            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                // String.compareTo is case sensitive, so "Zed" sorts before "alpha".
                if (lhs.isGame && rhs.isGame) {
                    return lhs.label.compareTo(rhs.label);
                }
                if (rhs.isGame) {
                    return 1;
                }
                if (lhs.isGame) {
                    return -1;
                }
                return lhs.label.compareTo(rhs.label);
            }
        });

        // If the saved package is no longer installed, no row is checked and the list is only
        // sorted.
        if (null != savedItem) {
            items.add(0, savedItem);
        }
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_list_item, parent, false);
        }

        // Simple application list item view
        final ImageView iconView = (ImageView) findView(convertView, R.id.icon);
        TextView titleView = findView(convertView, R.id.name);
        CheckedTextView checkedView = findView(convertView, R.id.checked);

        AppItem item = getItem(position);
        titleView.setText(item.label);

        // Load icon for each items
        // Skip load duplicate load if have same source
        // Use threads to load to prevent block scroll by loading icon everytime
        // When load done, runOnUiThread to show it
        loadIcon(iconView, item.packageName, item.sourceDir);

        // When user select and save this app, show as checked
        checkedView.setChecked(item.isSaved);

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a click does nothing.
        final AppItem item = getItem(position);
        if (null != item && null != listener) {
            // Let activity handle it's content/workflow
            listener.onAppSelected(item.packageName, item.label);
        }
    }

    /**
     * The view tag holds the sourceDir of the icon it should show; a finished load is applied only
     * while the tag still matches.
     */
    private void loadIcon(final ImageView view, final String packageName, final String sourceDir) {
        // Submitting to a shut down executor throws RejectedExecutionException.
        if (executor.isShutdown()) {
            // Fragment is closed too early
            return;
        }

        // While a load is pending the drawable is null, so binding the same source again submits
        // another task.
        if (sourceDir.equals(view.getTag()) && null != view.getDrawable()) {
            // No need to reload same image resource
            return;
        }

        // Use this tag to soft cancel
        // Save with source, can help identify apk data use for what app
        // Clear with null icon right when we create new task
        view.setImageDrawable(null);
        view.setTag(sourceDir);

        executor.submit(new Runnable() {


            @Override
            public void run() {
                // Checked before the load to skip work for a detached fragment, and again after
                // because the load takes time.
                if (isAdded() && getActivity()!=null){
                    final Drawable d = AppUtils.loadApkIcon(packageManager, packageName, sourceDir);
                    if (sourceDir.equals(view.getTag()) && isAdded() && getActivity()!=null) {

                        // Still have same source, which mean view not reused for another app
                        // And fragment still here
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                view.setImageDrawable(d);

                                // Fades the icon in from transparent over 150 ms.
                                view.setAlpha(0f);
                                view.animate().alpha(1f).setDuration(150);
                            }
                        });
                    }
                }

            }
        });
    }

    // A package is a game if it is listed in resources or starts with a listed prefix
    private boolean isGamePackage(String packageName) {

        if (gameNames.contains(packageName)) {
            return true;
        }

        // Match by package prefix
        int size = gameNames.size();
        for (int i = 0; i < size; i++) {
            if (packageName.startsWith(gameNames.get(i))) {
                return true;
            }
        }
        return false;
    }


}
