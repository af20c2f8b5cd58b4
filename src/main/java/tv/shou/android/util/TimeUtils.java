package tv.shou.android.util;

import org.joda.time.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the server's ISO 8601 times (for example "2016-05-04T12:34:56.789Z" or
 * "2016-05-04T20:34:56+08:00") and formats times and durations for display.
 */
public class TimeUtils {

    /**
     * The ISO 8601 time as a Date. A text that is not ISO 8601 throws IllegalArgumentException.
     */
    public static Date parseDate(String iso) {
        return DateTime.parse(iso).toDate();
    }

    /**
     * The ISO 8601 time in milliseconds since the epoch.
     */
    public static long parseMillis(String iso) {
        return DateTime.parse(iso).getMillis();
    }

    /**
     * Milliseconds from the ISO 8601 time to now; negative for a time in the future.
     */
    public static long elapsedSince(String iso) {
        return System.currentTimeMillis() - parseMillis(iso);
    }

    /**
     * A duration in milliseconds as a clock, whole seconds only: "MM:SS" below an hour and
     * "H:MM:SS" from an hour. For example 5000 gives "00:05", 754000 "12:34", 3723000 "1:02:03".
     */
    public static String formatDuration(long millis) {
        return clock(millis, "%02d:%02d");
    }

    /**
     * As formatDuration, but the minutes have no leading zero below an hour: "M:SS" and
     * "H:MM:SS". For example 5000 gives "0:05", 754000 "12:34", 3723000 "1:02:03".
     */
    public static String formatDurationShort(long millis) {
        return clock(millis, "%d:%02d");
    }

    /** "H:MM:SS" from an hour, else the minutes and seconds in the given format. */
    private static String clock(long millis, String underAnHour) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, underAnHour, minutes, secs);
    }

    /**
     * Milliseconds as hours with one decimal cut off (not rounded) and an "h", the decimal left
     * out when it is 0. For example 0 gives "0h", 5400000 "1.5h", 36000000 "10h", 3599999 "0.9h".
     */
    public static String formatHours(long millis) {
        long tenths = millis / 360000;
        long whole = tenths / 10;
        long decimal = tenths % 10;
        return decimal == 0 ? whole + "h" : whole + "." + decimal + "h";
    }

    /**
     * The day of the ISO 8601 time as a medium date in the device's locale and time zone, for
     * example "May 4, 2016" in English.
     */
    public static String formatJoinedDate(String iso) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                .format(parseDate(iso));
    }

    /**
     * The time as a medium date and a short time of day in the device's locale and time zone,
     * for example "May 4, 2016, 8:34 PM" in English (the punctuation is the locale data's).
     */
    public static String formatDateTime(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(millis));
    }
}
