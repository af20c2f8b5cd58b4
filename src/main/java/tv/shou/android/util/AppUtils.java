package tv.shou.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tv.shou.android.api.model.AppInfo;

/**
 * Helpers for installed apps: this app's version and cache folder, other packages' icons and
 * details, launching them or their store page, and the overlay permission.
 */
public class AppUtils {

    /**
     * The external cache folder, so that a camera app can write to files made there; the
     * internal cache when no external storage is mounted.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * Loads the icon from the APK at sourceDir. When the archive cannot be read, the installed
     * package's icon is used, and the system's default icon when that is not found either.
     */
    public static Drawable loadApkIcon(PackageManager packageManager, String packageName,
                                       String sourceDir) {
        PackageInfo archive = packageManager.getPackageArchiveInfo(sourceDir, 0);
        if (archive != null && archive.applicationInfo != null) {
            // The archive's resources are found through these two paths.
            archive.applicationInfo.sourceDir = sourceDir;
            archive.applicationInfo.publicSourceDir = sourceDir;
            return archive.applicationInfo.loadIcon(packageManager);
        }
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }

    /** Below Android 6 the permission is granted at install time. */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the package's launcher activity; nothing happens when it has none. */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openInstallPage(Context context, String packageName, String detailUrl) {
        openMarketPage(context, packageName, detailUrl);
    }

    /**
     * Opens the package's page in the store app. Without a store app the detail page is opened in
     * the browser, if there is one.
     */
    public static void openMarketPage(Context context, String packageName, String detailUrl) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            if (!TextUtils.isEmpty(detailUrl)) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(web);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /** This app's versionName, or an empty string if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The e-mail addresses among the device's accounts, each once, in the accounts' order. */
    public static String[] getAccountEmailArray(Context context) {
        Set<String> emails = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emails.add(account.name);
            }
        }
        return emails.toArray(new String[emails.size()]);
    }

    /** The installed package's label, name and version; null when it is not installed. */
    public static AppInfo getAppInfo(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = packageName;
            appInfo.label = packageManager.getApplicationLabel(applicationInfo).toString().trim();
            appInfo.versionCode = packageInfo.versionCode;
            appInfo.packageVersion = packageInfo.versionName;
            return appInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app whose task is in front (readable before Android 5). The last AppInfo is returned
     * again while that app stays in front, and also when no task can be read.
     */
    @SuppressWarnings("deprecation")
    public static AppInfo getCurrentAppInfo(Context context, AppInfo last) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return last;
        }
        String packageName = tasks.get(0).topActivity.getPackageName();
        if (last != null && TextUtils.equals(last.packageName, packageName)) {
            return last;
        }
        return getAppInfo(context, packageName);
    }
}
