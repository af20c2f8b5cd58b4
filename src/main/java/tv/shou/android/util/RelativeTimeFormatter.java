package tv.shou.android.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Tells a time relative to now together with its time of day, in the device's language and
 * clock format (12 or 24 hours).
 */
public class RelativeTimeFormatter {

    private final Context context;

    public RelativeTimeFormatter(Context context) {
        this.context = context;
    }

    /**
     * A time less than a week ago reads as how long ago it was, to the minute, and its time of
     * day: "5 minutes ago, 3:45 PM", "Yesterday, 3:45 PM", "3 days ago, 3:45 PM". An older time
     * reads as its date and time of day: "Mar 3, 3:45 PM" (the year is added when it is not this
     * year).
     */
    public String format(long timeMillis) {
        return DateUtils.getRelativeDateTimeString(context, timeMillis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString();
    }
}
