/*
 * Initialises the app's crash reporting, analytics, social-login and image libraries when the
 * process starts, and offers static helpers that log events to Google Analytics and Flurry. The
 * static appContext is set in onCreate. The analytics tracker is created lazily by getTracker and
 * reused by trackEvent and the uncaught-exception reporter. Startup also seeds the app blacklist
 * in the key-value store when it is missing.
 */
package tv.shou.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.bugsnag.android.Bugsnag;
import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.firebase.client.Firebase;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;

import java.util.Map;
import java.util.Set;

import tv.shou.android.db.KeyValueStore;
import tv.shou.android.gcm.RegistrationIntentService;
import tv.shou.android.utils.billing.BillingResult;

public class ShouApplication extends MultiDexApplication {

    /** The application context, set when the application is created. */
    public static Context appContext;

    public enum TrackerId {
        APP_TRACKER
    }
    /**
     * Holds lazily created trackers per id; access goes through getTracker's lock.
     */
    ArrayMap<TrackerId, Tracker> trackers = new ArrayMap<>();

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex is installed before onCreate so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Fabric.with(this, new Twitter(new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET")));
        FacebookSdk.sdkInitialize(getApplicationContext());
        Fresco.initialize(this);
        VKSdk.initialize(this);
        Bugsnag.init(this);
        // The exception reporter wraps whatever default handler was set before and passes
        // exceptions on to it; getTracker here creates the app tracker if it does not yet exist.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(getTracker(TrackerId.APP_TRACKER),
                Thread.getDefaultUncaughtExceptionHandler(), this));

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        Firebase.setAndroidContext(this);

        initAccessibilityBlacklist();
    }

    /**
     * Synchronized so concurrent callers create at most one tracker per id; an id other than
     * APP_TRACKER is never stored, so the call would return null.
     */
    synchronized public Tracker getTracker(TrackerId id) {
        if (!trackers.containsKey(id)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            if (id == TrackerId.APP_TRACKER) {
                Tracker t = analytics.newTracker("YOUR_GA_TRACKING_ID");
                t.enableExceptionReporting(true);
                t.enableAutoActivityTracking(true);
                trackers.put(id, t);
            }
        }
        return trackers.get(id);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // -1 marks an event without a value.
        trackEvent(context, category, action, label, -1);
    }

    public static void trackEvent(Context context, String category, String action, String label, long value) {

        Tracker tracker = ((ShouApplication) context.getApplicationContext()).getTracker(TrackerId.APP_TRACKER);
        // A Google Analytics hit is sent only with a non-empty category and action; a null label
        // or a value of -1 leaves those fields unset.
        if (tracker != null) {
            if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(action)) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
                if (label != null) {
                    builder.setLabel(label);
                }
                if (value != -1) {
                    builder.setValue(value);
                }
                tracker.send(builder.build());
            }
        }

        // Flurry is logged in every case, named by action; a non-empty label is sent as its "type"
        // parameter, so label "gift" gives {type=gift}.
        if (TextUtils.isEmpty(label)) {
            FlurryAgent.logEvent(action);
        } else {
            Map<String, String> flurryParams = new ArrayMap<>();
            flurryParams.put("type", label);
            FlurryAgent.logEvent(action, flurryParams);
        }

    }

    /** Registers this device for push messages and uploads its token to the account. */
    public static void startRegistrationService(Context context) {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }

    /** Logs an analytics event with no parameters. */
    public static void logEventByName(Context context, String name) {
        FlurryAgent.logEvent(name);
    }

    public static void logEventWithString(Context context, String name, String key, String value) {
        logEventWithParams(context, name, new String[]{key}, new String[]{value});
    }

    public static void logEventWithLong(Context context, String name, String key, long value) {
        logEventWithString(context, name, key, String.valueOf(value));
    }

    /** Logs an analytics event whose parameters pair keys[i] with values[i]. */
    public static void logEventWithParams(Context context, String name, String[] keys, Object[] values) {
        Map<String, String> params = new ArrayMap<>();
        // values needs at least keys.length entries, extra values are ignored, and String.valueOf
        // turns a null value into "null".
        for (int i = 0; i < keys.length; i++) {
            params.put(keys[i], String.valueOf(values[i]));
        }
        FlurryAgent.logEvent(name, params);
    }

    /**
     * Fills the app blacklist in the key-value store when it is missing, taking it over from the
     * "accessibility" preferences or, if those hold none, from the bundled default list.
     */
    private void initAccessibilityBlacklist() {
        KeyValueStore kvs = new KeyValueStore();
        String defaultList = kvs.getString("key_apps_blacklist", null);
        // Runs only while the store has no list, so a list stored on an earlier start is kept.
        if (TextUtils.isEmpty(defaultList)) {
            SharedPreferences accessibilityPreferences = getSharedPreferences("accessibility", Context.MODE_PRIVATE);
            Set<String> array = accessibilityPreferences.getStringSet("key_apps_blacklist", null);
            // A saved set such as {a, b} is joined into "a,b" in set order; an absent or empty set
            // falls back to the app_accessibility_blacklist array, joined the same way.
            defaultList = array != null && !array.isEmpty() ? TextUtils.join(",", array)
                    : TextUtils.join(",", getResources().getStringArray(R.array.app_accessibility_blacklist));
            kvs.putString("key_apps_blacklist", defaultList);
        }
    }

    public static void trackPurchaseError(Context context, BillingResult error) {
        // -1000 minus the response picks the label: a response of -1007 gives 7 and is logged as
        // item already owned, -1001 gives 1 and is logged as user canceled, and any other response
        // goes under other error.
        if ((-1000 - error.getResponse()) == 7) {
            trackEvent(context, "User pay", "Charge",
                    "Charge error item already owned");
        } else if ((-1000 - error.getResponse()) == 1) {
            trackEvent(context, "User pay", "Charge",
                    "Charge error item user canceled");
        } else {
            trackEvent(context, "User pay", "Charge",
                    "Charge other error");
        }
    }
}
