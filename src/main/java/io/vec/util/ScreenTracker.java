package io.vec.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tv.shou.android.ShouApplication;

/** Reports that a screen was shown, under its name, to the app's analytics tracker. */
public class ScreenTracker {

    public static void trackScreen(Context context, String screenName) {
        Tracker tracker = ((ShouApplication) context.getApplicationContext())
                .getTracker(ShouApplication.TrackerId.APP_TRACKER);
        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
