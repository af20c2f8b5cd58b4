package tv.shou.android.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Says how long ago a time was: in the device's language for display, or in a short fixed form
 * for analytics.
 */
public class TimeAgoFormatter {

    private final Context context;

    public TimeAgoFormatter(Context context) {
        this.context = context;
    }

    /**
     * A time less than a week ago is told relative to now, to the minute, in the device's
     * language: "5 minutes ago", "3 hours ago", "Yesterday", "3 days ago". An older time is told
     * as its date with the month abbreviated, "Mar 3" (the year is added when it is not this
     * year).
     */
    public String formatTimeAgo(long timeMillis) {
        long now = System.currentTimeMillis();
        if (now - timeMillis < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS)
                    .toString();
        }
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * How long ago the ISO 8601 time was, as a whole number of the largest unit that fits, with a
     * one-letter unit and no space: seconds below a minute ("42s"), minutes below an hour ("5m"),
     * hours below a day ("3h"), and days ("2d"). The value is cut off, not rounded, so 119
     * seconds give "1m". This form does not depend on the device's language.
     */
    public static String formatTimeAgo(String iso) {
        long seconds = TimeUtils.elapsedSince(iso) / 1000;
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m";
        }
        if (seconds < 86400) {
            return (seconds / 3600) + "h";
        }
        return (seconds / 86400) + "d";
    }
}
